package com.ralnoro.svcs.common.client.dao.jcr;

import com.ralnoro.commons.expr.Expression;
import com.ralnoro.svcs.common.client.AttributeMapper;
import com.ralnoro.svcs.common.client.FieldMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parser to convert Expression hierarchy into an equivalent query string
 * that can be used with the JCR API for queries
 * 
 */
public class JcrExpressionParser {

	/**
	 * Maps queried field names to JCR references; a later mapping for the same field name replaces
	 * the earlier one.
	 */
	private Map<String, FieldMapper> mappings;

	public JcrExpressionParser() {
		mappings = new HashMap<String, FieldMapper>();
		// Type values are cast to LONG because sas:objectType is stored as a long; the doubled
		// quotes escape single quotes in a MessageFormat pattern.
		addFieldMapping(new AttributeMapper("type", "sas:objectType", "CAST(''{0}'' as LONG)"));
		addFieldMapping(new AttributeMapper("name", "localname(t)"));
		
	}

	/**
	 * Add a new field mapper for mapping queried field references into generic
	 * jcr references
	 * 
	 * @param mapper
	 */
	public void addFieldMapping(FieldMapper mapper) {
		mappings.put(mapper.getFieldName(), mapper);
	}

	/**
	 * Add a list of field mappers.
	 * 
	 * @param mappers
	 */
	public void addFieldMappings(List<FieldMapper> mappers) {
		for (FieldMapper mapper : mappers) {
			addFieldMapping(mapper);
		}
	}

	/**
	 * Parse expression tree and produce a corresponding query string for
	 * it that can be used for Jcr queries.
	 * 
	 * @param expr
	 * @return Query string equivalent of expression syntax tree.
	 */
	public String parseExpression(Expression expr) {
		// A new visitor per call keeps this method free of per-query state.
		JcrExpressionVisitor visitor = new JcrExpressionVisitor(mappings);
		expr.accept(visitor);
		return visitor.getSearchString();
	}

}
