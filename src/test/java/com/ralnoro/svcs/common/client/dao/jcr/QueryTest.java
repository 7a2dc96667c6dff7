/*
 * Tests that the documents DAO answers filtered, sorted and paged queries, and that
 * JcrExpressionParser turns expression trees into JCR-SQL2 text. All tests share one fixture built
 * once per class: a folder holding documents qa, qb and qc (descriptions b, a, a) and a file qf
 * (description a) created through FileDao with object type 81. The helpers build Function trees
 * from operator names, a field and string values, then wrap them in QueryOptions. The assertions
 * depend on those exact names and descriptions, so changing the fixture changes every expected
 * list.
 */
package com.ralnoro.svcs.common.client.dao.jcr;

import static com.ralnoro.svcs.example.Example.named;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.expr.Function;
import com.ralnoro.commons.expr.SimpleName;
import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.expr.StringExpression;
import com.ralnoro.commons.restsupport.query.QueryOptions;
import com.ralnoro.commons.restsupport.query.QueryResult;
import com.ralnoro.svcs.common.client.AttributeMapper;
import com.ralnoro.svcs.content.framework.client.ContentNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QueryTest extends RepositoryTestSupport {
    /**
     * Every parsed expression is expected to begin with this prefix; the alias t is the node that
     * localname(t) in the expected clauses refers to.
     */
    private static final String SELECT = "SELECT * from [nt:davresource] as t WHERE ";
    private static ContentNode folder;

    @BeforeAll
    static void createDocuments() throws Exception {
        signIn("alice");
        folder = newFolder();
        newDocument(folder, "qa", "b");
        newDocument(folder, "qb", "a");
        newDocument(folder, "qc", "a");
        // qf has the same node type as the documents but object type 81, so it shows that a
        // document query leaves out another DAO's objects.
        context.getBean(FileDao.class).create(id(folder), named("qf", "a"));
    }

    private static Function call(String name, Expression... arguments) {
        return new Function(name, arguments);
    }

    /**
     * The field becomes the first argument and each value one more, e.g. compare("in", "type",
     * "1", "2") gives in(SimpleName type, "1", "2"); with no values only the field is passed.
     */
    private static Function compare(String operator, String field, String... values) {
        Expression[] arguments = new Expression[values.length + 1];
        arguments[0] = new SimpleName(field);
        for (int i = 0; i < values.length; i++) {
            arguments[i + 1] = new StringExpression(values[i]);
        }
        return call(operator, arguments);
    }

    /**
     * The tests pass limit 0 where they expect every match back; start skips that many matches, so
     * start 1 with limit 1 returns the second.
     */
    private static QueryOptions options(Expression filter, long start, int limit, SortKey... sortKeys) {
        QueryOptions options = new QueryOptions();
        options.setFilter(filter);
        options.setStart(start);
        options.setLimit(limit);
        options.setSortKeys(List.of(sortKeys));
        return options;
    }

    /**
     * Only the items of the page; the total is read separately through getCount.
     */
    private static List<String> names(QueryResult<ContentNode> result) {
        return names(result.getItems());
    }

    @Test
    void job7_filteredSortedPagedQuery() {
        // Matches qa, qb and qc; with the name sort descending they order qc, qb, qa, so start 1
        // with limit 1 yields qb.
        Expression filter = call("and", compare("eq", "type", "80"), compare("startsWith", "name", "q"));

        QueryResult<ContentNode> page = documents.findFiltered(options(filter, 1, 1, new SortKey("name", false)));
        assertEquals(List.of("qb"), names(page));
        // The count is the number of all matches (3), not the size of the returned page (1).
        assertEquals(3, page.getCount());

        // ne drops qb from the three documents, leaving qa and qc in ascending name order.
        Expression notEqual = call("and", compare("eq", "type", "80"), compare("ne", "name", "qb"));
        assertEquals(List.of("qa", "qc"), names(documents.findFiltered(options(notEqual, 0, 0, new SortKey("name", true)))));
        // The or keeps qa and qc, and endsWith c narrows that to qc; no sort key is given here.
        Expression orInsideAnd = call("and", compare("eq", "type", "80"),
                call("or", compare("eq", "name", "qa"), compare("eq", "name", "qc")), compare("endsWith", "name", "c"));
        assertEquals(List.of("qc"), names(documents.findFiltered(options(orInsideAnd, 0, 0))));
        // A filter without the type comparison is expected to fail with a RuntimeException.
        assertThrows(RuntimeException.class, () -> documents.findFiltered(options(compare("startsWith", "name", "q"), 0, 0)));
    }

    @Test
    void job7_expressionsBecomeJcrSql2() {
        // The expected text keeps the parser's spacing: a bracketed property name followed by two
        // spaces.
        String type = "[sas:objectType]  ";
        // name maps to localname(t), type to sas:objectType compared as a LONG cast, an unmapped
        // field like title keeps its own name, and contains or in with several values become an or
        // of clauses; the duplicate "1" in the in case yields only one clause.
        Map<Expression, String> cases = Map.of(
                compare("eq", "name", "a"), "localname(t) = 'a'",
                compare("ne", "type", "5"), type + "<> CAST('5' as LONG)",
                call("and", compare("lt", "type", "1"), compare("le", "type", "2"), compare("gt", "type", "3"), compare("ge", "type", "4")),
                "(" + type + "< CAST('1' as LONG) and " + type + "<= CAST('2' as LONG) and " + type + "> CAST('3' as LONG) and " + type + ">= CAST('4' as LONG))",
                compare("contains", "name", "a", "b"), "(localname(t) like '%a%' or localname(t) like '%b%')",
                compare("startsWith", "name", "a"), "localname(t) like 'a%'",
                compare("endsWith", "name", "a"), "localname(t) like '%a'",
                compare("contains", "title", "b"), "([title]  like '%b%')",
                compare("in", "type", "1", "2", "1"), "(" + type + "= CAST('1' as LONG) or " + type + "= CAST('2' as LONG))",
                call("or", compare("eq", "name", "a"), call("and", compare("eq", "name", "b"), compare("eq", "description", "c"))),
                "(localname(t) = 'a' or (localname(t) = 'b' and [sas:description]  = 'c'))");
        JcrExpressionParser parser = new JcrExpressionParser();
        // Without this mapping description would be emitted as [description] instead of
        // [sas:description].
        parser.addFieldMappings(List.of(new AttributeMapper("description", "sas:description")));

        // Each case is checked on its own, so the unspecified iteration order of Map.of does not
        // matter.
        for (Map.Entry<Expression, String> entry : cases.entrySet()) {
            assertEquals(SELECT + entry.getValue(), parser.parseExpression(entry.getKey()));
        }
        // ne with two values and eq with no value are both rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> parser.parseExpression(compare("ne", "name", "a", "b")));
        assertThrows(IllegalArgumentException.class, () -> parser.parseExpression(compare("eq", "name")));
    }

    @Test
    void job7_noFilterListsThisDaosObjectsOnly() {
        // Without a filter the documents DAO returns only its three documents, not the file qf.
        assertEquals(List.of("qa", "qb", "qc"), names(documents.findFiltered(options(null, 0, 0, new SortKey("name", true)))));
        // The folders DAO sees the base node content (object type 79) and this class's folder;
        // each test class has its own repository, so folders of other classes don't appear.
        assertEquals(List.of("content", folder.getName()), names(folders.findFiltered(options(null, 0, 0, new SortKey("name", true)))));
    }

    @Test
    void job7_sortKeysAndPaging() {
        Expression filter = compare("eq", "type", "80");

        // Descriptions sort ascending as a, a, b (qb, qc, qa); the tie between qb and qc is broken
        // by name descending, giving qc, qb, qa.
        assertEquals(List.of("qc", "qb", "qa"), names(documents.findFiltered(
                options(filter, 0, 0, new SortKey("description", true), new SortKey("name", false)))));
        // Starting at 1 of 3 matches, the limit of 5 is more than remains, so only qb and qc come
        // back.
        assertEquals(List.of("qb", "qc"), names(documents.findFiltered(options(filter, 1, 5, new SortKey("name", true)))));
        // A start past the last match gives an empty page while the count still reports all 3
        // matches.
        QueryResult<ContentNode> pastTheEnd = documents.findFiltered(options(filter, 5, 2, new SortKey("name", true)));
        assertEquals(List.of(), names(pastTheEnd));
        assertEquals(3, pastTheEnd.getCount());
    }
}
