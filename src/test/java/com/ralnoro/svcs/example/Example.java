/*
 * Shows a caller wiring the library into a Spring context: it supplies a JcrTemplate, an
 * ObjectTypeService backed by the fixed TYPES map and a UserSessionFactory, then scans the library
 * package and registers the DAOs. main runs this against the in-memory repository as alice,
 * creates a folder with two documents, reads them back and prints each result. The tests reuse
 * createContext, the type ids and named.
 */
package com.ralnoro.svcs.example;

import com.ralnoro.commons.expr.Function;
import com.ralnoro.commons.expr.SimpleName;
import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.expr.StringExpression;
import com.ralnoro.commons.restsupport.query.QueryOptions;
import com.ralnoro.svcs.authentication.helper.UserSessionFactory;
import com.ralnoro.svcs.common.client.dao.jcr.JcrContentNodeDAO;
import com.ralnoro.svcs.common.client.dao.jcr.JcrContentObjectDAO;
import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.commons.springextensions.jcr.JcrTemplate;
import com.ralnoro.svcs.content.framework.client.ContentNode;
import com.ralnoro.svcs.content.objecttype.client.ObjectType;
import com.ralnoro.svcs.content.objecttype.client.ObjectTypeService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The README example: a caller's Spring application on the in-memory repository. It creates a
 * folder and two documents in it, reads them back by id, by path and with a filtered query, and
 * prints what came back.
 */
public class Example {
    /**
     * 79 is also the sas:objectType that InMemoryRepository puts on /content, so the folder DAO
     * treats that base node as a folder.
     */
    public static final long FOLDER = 79L;
    public static final long DOCUMENT = 80L;
    /**
     * The ObjectTypeService resolves ids here; an id not in the map gives null.
     */
    private static final Map<Long, ObjectType> TYPES = Map.of(
            FOLDER, new ObjectType(FOLDER, "Folder", true),
            DOCUMENT, new ObjectType(DOCUMENT, "Document", false));

    /** Folders: content objects kept in the base folder /content. */
    public static class FolderDao extends JcrContentObjectDAO<ContentNode> {
        public FolderDao() {
            // The same node type as the base node /content.
            super(ContentNode.class, FOLDER, "Folder", "nt:davcollection");
            setBasePath("/content");
        }

        /**
         * The mapping hooks are empty, so a node carries only what the base DAO maps itself.
         */
        @Override
        protected void mapJcrNodeToContentObject(Node node, ContentNode folder) {
        }

        @Override
        protected void mapContentObjectToJcrNode(ContentNode folder, Node node) {
        }
    }

    /** Documents: content nodes created in a folder. */
    public static class DocumentDao extends JcrContentNodeDAO<ContentNode> {
        public DocumentDao() {
            super(ContentNode.class, DOCUMENT, "Document", "nt:davresource");
        }

        @Override
        protected void mapJcrNodeToContentObject(Node node, ContentNode document) {
        }

        @Override
        protected void mapContentObjectToJcrNode(ContentNode document, Node node) {
        }
    }

    /**
     * The caller's part: scan the library, hand in what it needs, and register the DAOs.
     */
    public static AnnotationConfigApplicationContext createContext(JcrTemplate template, UserSessionFactory users,
            Class<?>... moreDaos) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The beans are registered before the scan and refresh so the scanned library beans can be
        // given them.
        context.registerBean(JcrTemplate.class, () -> template);
        // The lambda implements ObjectTypeService as a lookup in TYPES.
        context.registerBean(ObjectTypeService.class, () -> id -> TYPES.get(id));
        context.registerBean(UserSessionFactory.class, () -> users);
        context.scan("com.ralnoro.svcs.common.client.dao.jcr");
        context.register(FolderDao.class, DocumentDao.class);
        // The tests pass FileDao and ObjectFileDao here.
        for (Class<?> dao : moreDaos) {
            context.register(dao);
        }
        // refresh creates the registered and scanned beans; after it the DAOs can be fetched.
        context.refresh();
        return context;
    }

    /**
     * Builds an unsaved node with only a name and description, ready to pass to create.
     */
    public static ContentNode named(String name, String description) {
        ContentNode node = new ContentNode();
        node.setName(name);
        node.setDescription(description);
        return node;
    }

    public static void main(String[] args) throws Exception {
        // The DAO calls below run as alice, taken from the thread's security context.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("alice", "", List.of()));
        try (InMemoryRepository host = new InMemoryRepository();
                AnnotationConfigApplicationContext context = createContext(host.getTemplate(), () -> Set::of)) {
            FolderDao folders = context.getBean(FolderDao.class);
            DocumentDao documents = context.getBean(DocumentDao.class);

            ContentNode folder = folders.create(named("reports", "Monthly reports"));
            // The folder's type and id together name it as the parent of the documents.
            ObjectIdentity folderId = new ObjectIdentity(FOLDER, folder.getId());
            ContentNode memo = documents.create(folderId, named("memo", "Quarterly memo"));
            documents.create(folderId, named("minutes", "Board minutes"));
            print("Created folder", folders.findAll().get(0));
            print("Found by id", documents.findById(memo.getId()));
            // The path is the base path, the folder name and the document name.
            print("Found by path", documents.findByPath("/content/reports/minutes"));

            QueryOptions options = new QueryOptions();
            // Matches memo and minutes; name descending puts minutes before memo.
            options.setFilter(new Function("and",
                    new Function("eq", new SimpleName("type"), new StringExpression(String.valueOf(DOCUMENT))),
                    new Function("startsWith", new SimpleName("name"), new StringExpression("m"))));
            options.setSortKeys(List.of(new SortKey("name", false)));
            for (ContentNode document : documents.findFiltered(options).getItems()) {
                print("Query", document);
            }
        }
    }

    private static void print(String label, ContentNode node) {
        // The label with its colon is padded to 15 characters; a null path prints as an empty
        // string.
        System.out.printf("%-15s %-8s %-24s %-16s by %s, internal version %d%n", label + ":", node.getName(),
                Objects.toString(node.getPath(), ""), node.getDescription(), node.getCreatedBy(), node.getInternalVersion());
    }
}
