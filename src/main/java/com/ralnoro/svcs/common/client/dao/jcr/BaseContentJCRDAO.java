/*
 * Provides shared JCR persistence for one content type, fixed by the constructor as a content
 * class, a numeric object type and a JCR node type. Lookup, deletion, update and rename wrap the
 * id in an ObjectIdentity and pass it, with the inner Mapper, to a SASJcrTemplate. setTemplate
 * builds that SASJcrTemplate around the JcrTemplate it stores. Reading a node fills a fresh
 * content instance, first with common fields through JcrContentUtils and then with type-specific
 * fields through two abstract hooks, and writing runs the same steps the other way. findFiltered
 * instead queries through the raw JcrTemplate, then sorts and pages in memory.
 */
package com.ralnoro.svcs.common.client.dao.jcr;

import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.restsupport.query.QueryOptions;
import com.ralnoro.commons.restsupport.query.QueryResult;
import com.ralnoro.svcs.common.client.ContentComparator;
import com.ralnoro.svcs.common.client.FieldMapper;
import com.ralnoro.svcs.common.client.dao.BaseContentDAO;
import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.commons.springextensions.jcr.JcrCallback;
import com.ralnoro.svcs.content.commons.springextensions.jcr.JcrTemplate;
import com.ralnoro.svcs.content.framework.client.ContentObject;
import com.ralnoro.svcs.content.framework.client.ObjectModifiedException;
import com.ralnoro.svcs.content.framework.client.ObjectNotFoundException;
import com.ralnoro.svcs.content.framework.client.ValidationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.version.Version;

import org.apache.jackrabbit.util.SpecialNameChars;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseContentJCRDAO<T extends ContentObject> extends BaseJCRDAO implements BaseContentDAO<T> {
    private static final Logger log = LogManager.getLogger(BaseContentJCRDAO.class);

    private Class<T> contentClazz;
    /**
     * The numeric object type is stamped on new nodes, bound into the default query and placed in
     * every ObjectIdentity this DAO builds.
     */
    private long objectType;
    private String objectTypeName;
    /**
     * This is the primary node type for nodes made by createNewObject, and subclasses may change
     * it through setJcrTypeName.
     */
    private String jcrTypeName;
    private SASJcrTemplate sasJcrTemplate;

    /**
     * The mappers have no fields of their own, so one instance of each is reused for every call.
     */
    private Mapper mapper = new Mapper();
    private CreateMapper createMapper = new CreateMapper();


    public BaseContentJCRDAO(Class<T> contentClazz, long objectType, String objectTypeName, String jcrTypeName) {
        this.contentClazz = contentClazz;
        this.objectType = objectType;
        this.objectTypeName = objectTypeName;
        this.jcrTypeName = jcrTypeName;
    }

    public void setSASJcrTemplate(SASJcrTemplate sasJcrTemplate) {
        this.sasJcrTemplate = sasJcrTemplate;
    }

    /**
     * Besides storing the template, this replaces sasJcrTemplate with a new wrapper around it, so
     * a template passed earlier to setSASJcrTemplate is discarded, while a later setSASJcrTemplate
     * call replaces this wrapper.
     */
    @Override
    @Autowired
    public void setTemplate(JcrTemplate template) {
        super.setTemplate(template);

        this.sasJcrTemplate = new SASJcrTemplate();
        this.sasJcrTemplate.setJcrTemplate(template);
    }


    protected Class<T> getContentClazz() {
        return contentClazz;
    }

    protected long getObjectType() {
        return objectType;
    }

    protected String getObjectTypeName() {
        return objectTypeName;
    }

    protected String getJcrTypeName() {
        return jcrTypeName;
    }

    protected SASJcrTemplate getSASJcrTemplate() {
        return sasJcrTemplate;
    }

    protected Mapper getMapper() {
        return mapper;
    }

    protected CreateMapper getCreateMapper() {
        return createMapper;
    }

    protected void setJcrTypeName(String jcrTypeName) {
        this.jcrTypeName = jcrTypeName;
    }

    /**
     * Creates the instance through the content class's no-argument constructor by reflection. Any
     * failure, such as an abstract class or an inaccessible constructor, is logged and rethrown as
     * a RuntimeException.
     */
    protected T getNewContentObject() {
        try {
            return contentClazz.newInstance();
        } catch (Exception e) {
            log.error("Exception instantiating content object class: " + contentClazz.getName(), e);
            throw new RuntimeException("Exception instantiating content object class: " +
                    contentClazz.getName() + " - " + e.getMessage());
        }
    }

    /**
     * Probes for the nt:davcollection node type and returns false when the node type manager
     * reports it unknown, or true when the lookup succeeds.
     */
    protected static boolean isContentServer(Session session) {
        try {
            NodeTypeManager ntMgr = session.getWorkspace().getNodeTypeManager();
            NodeType nt = ntMgr.getNodeType("nt:davcollection");
            log.debug("Node type: " + nt.getName());

        } catch (NoSuchNodeTypeException e) {
            return false;

        } catch (RepositoryException e) {
            // TODO: log this and careful
            e.printStackTrace();
        }

        return true;
    }

    protected void initNewNode(Node jcrNode, Calendar cal, long objectType)
             throws RepositoryException
    {
        getJcrContentUtils().initNewNode(jcrNode, cal, objectType);
    }

    /**
     * Common fields are written by JcrContentUtils first, and then the subclass hook adds its
     * type-specific properties to the same node.
     */
    protected void populateJCRNodeFromContentObject(Node node, T contentObject)
              throws RepositoryException
    {
        getJcrContentUtils().populateJCRNodeFromContentObject(node, contentObject);
        mapContentObjectToJcrNode(contentObject, node);
    }

    /**
     * Common fields come from JcrContentUtils with the version passed in, and type-specific fields
     * come from the version's frozen node through mapJcrVersionToContentObject.
     */
    protected void populateContentObjectFromJCRVersion(T contentObject, Node node, Version version)
              throws RepositoryException
    {
        getJcrContentUtils().populateContentObjectFromJCRVersion(contentObject, node, version, objectType, objectTypeName);
        mapJcrVersionToContentObject(version, contentObject);
    }

    protected void populateContentObjectFromJCRNode(T contentObject, Node node)
              throws RepositoryException
    {
        getJcrContentUtils().populateContentObjectFromJCRNode(contentObject, node, objectType, objectTypeName);
        mapJcrNodeToContentObject(node, contentObject);
    }

    /**
     * These are subclass hooks for type-specific properties, and they run after the common fields
     * have been handled for the same node.
     */
    protected abstract void mapJcrNodeToContentObject(final Node node, final T contentObject) throws RepositoryException;

    protected abstract void mapContentObjectToJcrNode(final T contentObject, final Node node) throws RepositoryException;



    /**
     * Each result is a fresh content object built by the shared Mapper from the node the template
     * finds for this DAO's object type and the given id.
     */
    public T findById(final String id) {
        return sasJcrTemplate.findById(new ObjectIdentity(objectType, id), mapper);
    }

    public T findDescriptorById(String id) {
        throw new RuntimeException("NOT YET IMPLEMENTED: BaseContentDAO<T>.findDescriptorById");
    }

    public List<T> findAll() {
        throw new RuntimeException("NOT YET IMPLEMENTED: BaseContentDAO<T>.findAll");
    }

    public boolean delete(final T object) throws ObjectNotFoundException {
        return deleteById(object.getId());
    }

    public boolean deleteById(final String id) throws ObjectNotFoundException {
        return sasJcrTemplate.deleteById(new ObjectIdentity(objectType, id));
    }

    public T update(final T object) throws ObjectNotFoundException, ObjectModifiedException {
        return sasJcrTemplate.update(object, object.getInternalVersion(), mapper);
    }

    /**
     * Returns no mappings by default, and a subclass's mappings are fed to both the filter parser
     * and the comparator.
     */
    public List<FieldMapper> getFieldMappers() {
        return new ArrayList<FieldMapper>();
    }

    /**
     * Orders by the request's sort keys for the given runtime class, with this DAO's field
     * mappings added.
     */
    protected Comparator<T> getComparator(QueryOptions request, Class<T> type) {
        ContentComparator<T> result = new ContentComparator<T>(request.getSortKeys(), type);
        result.addFieldMappings(getFieldMappers());
        return result;
    }

    /**
     * Without a filter, the query selects every nt:davresource whose sas:objectType is this DAO's
     * object type, given as a bind variable. The query is run as JCR-SQL2.
     */
    public QueryResult<T> findFiltered(QueryOptions request) {
        Expression expression = request.getFilter();
        List<SortKey> sortKeys = request.getSortKeys();
        long start = request.getStart();
        int limit = request.getLimit();

        // With a filter, the parser's output is used as the whole query text, so no bind variable
        // is set for it.
        String filterString = null;
        if (expression != null) {
            JcrExpressionParser parser = new JcrExpressionParser();
            parser.addFieldMappings(getFieldMappers());
            filterString = parser.parseExpression(expression);

        } else {
            filterString = "SELECT * FROM [nt:davresource] AS t WHERE t.[sas:objectType] = $objectType";
        }

        final String searchString = filterString;

        try {
            List<T> candidates = getTemplate().execute(new JcrCallback<List<T>>() {
                public List<T> doInJcr(Session session) throws RepositoryException {
                    List<T> result = new ArrayList<T>();

                    QueryManager manager = session.getWorkspace().getQueryManager();
                    final Query query = manager.createQuery(searchString, Query.JCR_SQL2);
                    // Only the default query contains $objectType, so binding is skipped when a
                    // filter expression was given.
                    if (expression == null) {
                        query.bindValue("objectType", session.getValueFactory().createValue(objectType));
                    }
                    javax.jcr.query.QueryResult qresult = query.execute();

                    try {
                        final NodeIterator nit = qresult.getNodes();
                        // Every matching node is mapped through the shared Mapper, so the full
                        // result set is in memory before sorting and paging.
                        while (nit.hasNext()) {
                            Node node = nit.nextNode();
                            result.add(mapper.mapFromJcrNode(node));
                        }

                    } catch (Exception ex) {
                        throw new RuntimeException(ex.getMessage(), ex);
                    }

                    return result;
                }
            });

            // Do the sort
            int candidateSize = candidates.size();
            // Sorting needs at least two results and one sort key, and the first candidate's
            // runtime class is the type given to the comparator for all results.
            if (candidateSize > 1 && sortKeys != null && sortKeys.size() > 0) {
                T sample = candidates.get(0);
                Comparator<T> comparator = getComparator(request, (Class<T>) sample.getClass());
                Collections.sort(candidates, comparator);
            }

            // Do paging (if needed)
            List<T> pagedList = new ArrayList<T>();
            // A limit of zero means everything from start to the end of the results is returned.
            if (limit == 0) {
                limit = candidateSize;
            }

            // The end is clamped to the result count: with 12 candidates, start 10 and limit 5,
            // end is 12, so items 10 and 11 are returned, and a start of 12 or more yields an
            // empty page.
            long end = ((start + limit) > candidateSize) ? candidateSize : (start + limit);
            for (long i = start; i < end; i++) {
                pagedList.add(candidates.get((int) i));
            }

            // The total given to QueryResult is the full match count before paging, not the page
            // size.
            return new QueryResult<T>(request, pagedList, candidateSize);

        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Loads the named version rather than the node's current state, using the same ObjectIdentity
     * and Mapper as findById.
     */
    public T findById(final String id, final String versionName) {
        return sasJcrTemplate.findVersionById(new ObjectIdentity(objectType, id), versionName, mapper);
    }

    /**
     * The object's internal version travels with the rename as it does with update, and an
     * ObjectModifiedException from the template comes back unchecked.
     */
    public T rename(final T contentObject, final String newName)
            throws ObjectNotFoundException, ValidationException
    {
        try {
            return sasJcrTemplate.rename(contentObject, contentObject.getInternalVersion(), newName, mapper);
        } catch (ObjectModifiedException e) {
            // THIS SHOULD NEVER HAPPEN TODO: log this, and careful
            throw new RuntimeException(e);
        }
    }


    /**
     * Adds a child under parentNode, named after the object's name encoded by SpecialNameChars,
     * initialises it and writes the object into it. The caller's object is changed: its id becomes
     * the new node's UUID and its object type becomes this DAO's. The returned value is a separate
     * instance read back from the node after the write.
     */
    protected T createNewObject(final T object, Node parentNode)
            throws RepositoryException
    {
        Node jcrNode = parentNode.addNode(SpecialNameChars.encode(object.getName()), getJcrTypeName());
        initNewNode(jcrNode, Calendar.getInstance(), getObjectType());

        T newNode = getNewContentObject();

        // The id can only be set after addNode, because it is the UUID of the node just created.
        object.setId(jcrNode.getUUID());
        object.setObjectType(getObjectType());

        populateJCRNodeFromContentObject(jcrNode, object);
        populateContentObjectFromJCRNode(newNode, jcrNode);

        return newNode;
    }


    /**
     * An IOException from the template is rethrown unchecked, while repository errors pass through
     * as declared.
     */
    protected T getVersion(Node node, final String versionName)
            throws RepositoryException, UnsupportedRepositoryOperationException
    {
        try {
            return sasJcrTemplate.getVersion(node, versionName, mapper);
        } catch (IOException e) {
            throw new RuntimeException(e); // TODO: Do we need this IOException ?
        }
    }

    /**
     * JCR keeps a version's copy of the node under its jcr:frozenNode child, so the type-specific
     * hook reads that child rather than the live node.
     */
    protected void mapJcrVersionToContentObject(final Version version, final T contentObject)
         throws RepositoryException
    {
        Node frozenNode = version.getNode("jcr:frozenNode");
        mapJcrNodeToContentObject(frozenNode, contentObject);
    }

    protected Node getNodeByUUID(final String nodeId, Session session) throws RepositoryException {
        return getJcrContentUtils().getNodeByObjectIdentity(new ObjectIdentity(objectType, nodeId), session);
    }

    /**
     * Translates the InternalModifiedException from JcrContentUtils into this class's own
     * unchecked InternalModifiedException, without the original as cause.
     */
    protected Node getNodeForUpdateByUUID(final String nodeId, long incomingInternalVersion, Session session)
                throws RepositoryException, InternalModifiedException {
        try {
            return getJcrContentUtils().getNodeForUpdateByObjectIdentity(new ObjectIdentity(objectType, nodeId), incomingInternalVersion, session);
        }
        catch (JcrContentUtils.InternalModifiedException e) {
            throw new InternalModifiedException();
        }
    }


    /**
     * Reads and writes through the DAO's populate methods, so subclass overrides of them, such as
     * JcrContentFileDAO's, also change what this mapper does.
     */
    protected class Mapper implements MutableJcrNodeMapper<T> {
        public T mapFromJcrNode(Node node) throws RepositoryException {
            T ret = getNewContentObject();
            populateContentObjectFromJCRNode(ret, node);
            return ret;
        }

        public void mapToJcrNode(T obj, Node node) throws RepositoryException {
            populateJCRNodeFromContentObject(node, obj);
        }

        public T mapFromJcrVersion(Node node, Version version) throws RepositoryException {
            T ret = getNewContentObject();
            populateContentObjectFromJCRVersion(ret, node, version);
            return ret;
        }
    }

    /**
     * For new nodes, the node is first initialised with the current time and this DAO's object
     * type, the same steps createNewObject performs, before the normal write.
     */
    protected class CreateMapper extends Mapper implements MutableJcrNodeMapper<T> {
        protected CreateMapper() {
            super();
        }

        public void mapToJcrNode(T obj, Node node) throws RepositoryException {
            initNewNode(node, Calendar.getInstance(), getObjectType());
            super.mapToJcrNode(obj, node);
        }
    }

    /**
     * This exception is unchecked, carries no message and is thrown by getNodeForUpdateByUUID.
     */
    public static class InternalModifiedException extends RuntimeException {
    }
}
