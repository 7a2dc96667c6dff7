package com.ralnoro.svcs.common.client.dao.jcr;

import com.ralnoro.commons.expr.BaseVisitor;
import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.expr.Function;
import com.ralnoro.commons.expr.SimpleName;
import com.ralnoro.commons.expr.StringExpression;
import com.ralnoro.svcs.common.client.AttributeMapper;
import com.ralnoro.svcs.common.client.FieldMapper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class takes an expression tree and generates a JCR query.  The resulting
 * query is a simple string and must be escaped prior to submission to a JCR query
 * instance.
 */
public class JcrExpressionVisitor extends BaseVisitor{

	private static Logger logger = LogManager.getLogger(JcrExpressionVisitor.class);
	
	private final static String OPERATOR_EQUALS = "eq";
	private final static String OPERATOR_NE = "ne";
	private final static String OPERATOR_LT = "lt";
	private final static String OPERATOR_LTE = "le";
	private final static String OPERATOR_GT = "gt";
	private final static String OPERATOR_GTE = "ge";
	private final static String OPERATOR_CONTAINS = "contains";
	private final static String OPERATOR_STARTSWITH = "startsWith";
	private final static String OPERATOR_ENDSWITH = "endsWith";
	private final static String OPERATOR_IN = "in";
	private final static String OPERATOR_AND = "and";
	private final static String OPERATOR_OR = "or";
	
	/**
	 * Only the keys are looked up, by visitFunction, and they match case-sensitively, unlike and,
	 * or, in and contains.
	 */
	private static Map<String, Integer> supportedOperators = new HashMap<String, Integer>(); 
		
	static{
		supportedOperators.put(OPERATOR_EQUALS, 0);
		supportedOperators.put(OPERATOR_NE, 11);
		supportedOperators.put(OPERATOR_LT, 6);
		supportedOperators.put(OPERATOR_LTE, 7);
		supportedOperators.put(OPERATOR_GT, 8);
		supportedOperators.put(OPERATOR_GTE, 9);
		supportedOperators.put(OPERATOR_CONTAINS, 1);
		supportedOperators.put(OPERATOR_STARTSWITH, 2);
		supportedOperators.put(OPERATOR_ENDSWITH, 3);
	}
	
	private StringBuilder sb;
	
	private Map<String,FieldMapper> fieldMappings;
	
	/**
	 * Default contructor 
	 */
	public JcrExpressionVisitor(){
		// Every visit appends to this one builder after the WHERE, so an instance builds exactly
		// one query and a second traversal appends onto the first.
		sb = new StringBuilder("SELECT * from [nt:davresource] as t WHERE ");
	}
	
	/**
	 * Constructor accepting a map of field mappings. 
	 * @param fieldMappings mappings of query fields to properties
	 */
	public JcrExpressionVisitor(Map<String,FieldMapper> fieldMappings){
		this();
		// The no-argument constructor leaves this null, and parseArguments then treats every key
		// as unmapped.
		this.fieldMappings = fieldMappings;
	}
	
	/**
	 * Retrieve the search string as built by traversing the expression tree
	 * @return the query string
	 */
	public String getSearchString(){
		return sb.toString();
	}
	
	// No-op visitSimpleName implementation
	public Expression visitSimpleName(SimpleName name){
		return name;
	}

	// no-op visitString implementation
	public Expression visitString(StringExpression string){
		return string;
	}
	
	/* At this level, determine the actual function being invoked.  If it is a logical operator (and, or)
	 * the child expressions are visited with the operator appended between them.  For in, contains and
	 * the other supported comparison operators the comparison is appended directly.
	 * 
	 * Any other function is not appended; its arguments are visited instead.
	 */
	public Expression visitFunction(Function function){
		String name = function.getFunctionName();
		logger.trace("Starting parse of function " + name);
		
		// and, or, in and contains match ignoring case; the remaining comparison names must match
		// exactly to pass the supportedOperators check.
		if(OPERATOR_AND.equalsIgnoreCase(name)){
			parseLogicalFunction(function, " and ");
		}else if(OPERATOR_OR.equalsIgnoreCase(name)){
			parseLogicalFunction(function, " or ");
		}else if(OPERATOR_IN.equalsIgnoreCase(name)){
			parseInFunction(function, name);
		}else if(OPERATOR_CONTAINS.equalsIgnoreCase(name)){
			parseContainsFunction(function, name);
		}else if(supportedOperators.containsKey(name)){
			parseArguments(function, name, name);
		}else {
			/*
			 * if we got here, we either received an unexpected operator or a non-logical operator
			 * other than eq,ne,gt,ge,lt,le,contains,startsWith,endsWith
			 */
			for (Expression expr : function.getArguments()) {
				// Names and strings visit as no-ops, so only nested functions under an
				// unrecognised function add anything to the query.
				expr.accept(this);
			}
		}
		logger.trace("finished parsing " + name);
		
		return function;
	}
	
	/**
	 * parse in function.  Simple call out to parseArguments method
	 * using the EQUALS type but aggregating the test with OR
	 * @param function
	 * @param name
	 */
	private void parseInFunction(Function function, String name){
		logger.trace("Parsing in function");
		// The brackets keep the or-chain together when it sits inside an enclosing and.
		sb.append("(");
		parseArguments(function, name, OPERATOR_EQUALS, " or ");
		sb.append(")");
		logger.trace("finished parsing in");

	}
	/**
	 * parse contains function.  Simple call out to parseArguments method
	 * using the CONTAINS type but aggregating the test with OR
	 * @param function
	 * @param name
	 */
	private void parseContainsFunction(Function function, String name){
		logger.trace("Parsing contains function");
		sb.append("(");
		parseArguments(function, name, OPERATOR_CONTAINS, " or ");
		sb.append(")");
		logger.trace("finished parsing contains");
	}
	
	/**
	 * Parse a logical function such as and or or.  Appends the aggregator
	 * between each expression, in brackets so that a nested and or or keeps its meaning.
	 * For example, and(expression1,expression2,...,expressionN) will result in
	 * "(expression1 and expression2 and ... and expressionN)"
	 * 
	 * @param function expression tree
	 * @param aggregator aggregator
	 */
	private void parseLogicalFunction(Function function, String aggregator){
		logger.trace("Parsing logical function " + function.getName());
		
		List<Expression> expressions = function.getArguments();
		// An and or or with no arguments appends "()".
		sb.append("(");
		boolean isFirst = true;
		for (Expression expression : expressions) {
			if(!isFirst){
				sb.append(aggregator);
			}
			expression.accept(this);
			isFirst = false;
		}
		sb.append(")");
		
		logger.trace("finished parsing " + function.getName());
	}
	
	/**
	 * Parse the arguments of a comparison function without an aggregator.
	 * @param function
	 * @param name
	 * @param operator
	 */
	private void parseArguments(Function function, String name, String operator){
		parseArguments( function, name, operator, null);
	}
	
	/*
	 * The first argument is the key being compared (e.g. "myKey") and the
	 * rest are the values (e.g. "'value1'"). Duplicate values are ignored.
	 * 
	 * This method expects a Function with at least two childen, a key and at least one value. It builds a
	 * WHERE phrase for the key and each value using the operator, and places the aggregator between
	 * the phrases. For example "in('key1', 'value1', 'value2')" results in
	 * [key1]  = 'value1' or [key1]  = 'value2'
	 * 
	 * If the key has an AttributeMapper, the mapped attribute name and mapped values are used.
	 * 
	 * @param function the function to evaluate
	 * @param name  the name of the function
	 * @param operator the operator for the expression (eq, ne, lt, le, gt, ge, contains, startsWith, endsWith)
	 * @param aggregator what to place between each entry (and or or)
	 */
	private void parseArguments(Function function, String name, String operator, String aggregator){
		
		logger.trace("Parsing arguments for " + name);
		int index = 0;
		List<Expression> args = function.getArguments();
		
		validateArgs(name, args);
		
		// The key has one pair of surrounding quotes removed, e.g. 'myKey' becomes myKey, before
		// the mapping lookup and use as field name.
		String key  = decodeString(args.get(0).toString());
		logger.trace("key = " + key);
		
		// Duplicates are detected on the raw text, before any quotes are stripped, and the
		// first-seen order is kept; in('k','a','b','a') yields two phrases.
		Set<String> values = new LinkedHashSet<String>(args.size()-1);
		for (Expression arg : args) {
			if(index++ == 0){
				continue;
			}
			
			values.add(arg.toString());
		}

		// Only an AttributeMapper changes the output; any other FieldMapper leaves the key and
		// values as given.
		FieldMapper mapper = fieldMappings==null ? null : fieldMappings.get(key);
		String fieldName = key;
		AttributeMapper am = null;
		if(mapper instanceof AttributeMapper){
			am = (AttributeMapper) mapper;
			fieldName = am.getAttributeName();
		}
		boolean first = true;
		for (String value : values) {
			// A mapper receives the value without quotes and its result is written as returned,
			// while an unmapped value keeps its original quotes.
			String actualValue = am == null ? value : am.getValue(decodeString(value));
			if(!first){
				// Reached only from the second value onward, so a single-value comparison never
				// uses its null aggregator.
				sb.append(aggregator);
			}
			// do not escape any function calls.
			boolean isFunctionCall = fieldName.indexOf('(') > -1;
			if(isFunctionCall){
				sb.append(fieldName);
			}else{
				sb.append("[" + fieldName + "] ");
			}
			
			if(OPERATOR_EQUALS.equals(operator)){
				sb.append(" = " + actualValue);
			}else if(OPERATOR_NE.equals(operator)) {
				sb.append(" <> " + actualValue);
				
			}else  if (OPERATOR_LT.equals(operator)) {
				sb.append(" < " + actualValue);
				
			}else  if (OPERATOR_LTE.equals(operator)) {
				sb.append(" <= " + actualValue);
				
			}else  if (OPERATOR_GT.equals(operator)) {
				sb.append(" > " + actualValue);
				
			}else  if (OPERATOR_GTE.equals(operator)) {
				sb.append(" >= " + actualValue);
				
			}else  if (OPERATOR_CONTAINS.equals(operator)) {
				// Expects a quoted value: 'abc' becomes '%abc%'.
				actualValue = "'%" + actualValue.substring(1, actualValue.length()-1)+"%'";
				sb.append(" like " + actualValue);
			}else  if (OPERATOR_STARTSWITH.equals(operator)) {
				// Replaces the closing quote: 'abc' becomes 'abc%'.
				actualValue = actualValue.substring(0,actualValue.length()-1) + "%'";
				sb.append(" like " + actualValue);
			}else  if (OPERATOR_ENDSWITH.equals(operator)) {
				// Replaces the opening quote: 'abc' becomes '%abc'.
				actualValue = "'%" + actualValue.substring(1);
				sb.append(" like " + actualValue);
			}
			first = false;
		}
	}
	
	/**
	 * Validate arguments to ensure the comparator accepts the number of arguments being passed.
	 * @param name
	 * @param args
	 */
	private void validateArgs(String name, List<Expression> args){
		// Every comparison needs a key plus at least one value; ne additionally allows exactly one
		// value.
		boolean canProceed = args != null && args.size() > 1;
		
		if(!canProceed){
			throw new IllegalArgumentException("Invalid argument list.  Arguments must be provided for the " + name + " function.");
		}else if(OPERATOR_NE.equalsIgnoreCase(name)){
			if(args.size() != 2){
				throw new IllegalArgumentException("Invalid argument list.  The \"ne\" function only supports two arguments.");
			}
		}
		
	}
	
	/**
	 * decodeString
	 * 
	 * Strips one pair of surrounding single quote characters from the string,
	 * if it both starts and ends with one. Null and empty strings are returned unchanged.
	 * 
	 * @param s
	 * @return String - the decoded string
	 */
	private String decodeString(String s){
		// For example 'abc' becomes abc, while abc and 'abc are returned unchanged.
		String result = s;			
		if ((s != null) && ( s.length() != 0)) {
			char first = result.charAt(0);
			char last = result.charAt(result.length() - 1);
	
			// Drops the open and closing value tokens
			if ( (first == '\'' ) && ( last == '\'')  ) {
				// retrieve the property value between the quotes                
			       result = result.substring(1, result.length() - 1);
				}

			}
		return result;		
	}

}
