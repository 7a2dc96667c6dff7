/*
 * Base for the JCR DAOs: holds the injected JcrTemplate and a per-instance JcrContentUtils, and
 * exposes them to subclasses along with JCR property and mixin names. Most methods forward to
 * JcrContentUtils unchanged. The rest obtain sessions, strip a leading slash from paths or turn
 * JCR Value arrays into Java lists.
 */
package com.ralnoro.svcs.common.client.dao.jcr;

import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.commons.springextensions.jcr.JcrTemplate;
import com.ralnoro.svcs.content.versioning.client.CheckoutStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.Value;
import javax.jcr.version.Version;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class BaseJCRDAO {
    private static final Logger log = LogManager.getLogger(BaseJCRDAO.class);

    /**
     * These are the JCR property and mixin names shared by the DAOs, and BaseContentJCRDAO's
     * default query selects on sas:objectType.
     */
    public static final String PROPERTY_CHECKED_OUT_BY = "sas:checkedOutBy";
    public static final String PROPERTY_CHECKED_OUT_DATE = "sas:checkedOutDate";
    public static final String PROPERTY_CREATED_BY = "sas:createdBy";
    public static final String PROPERTY_MODIFIED_BY = "sas:modifiedBy";
    public static final String PROPERTY_OBJECT_TYPE = "sas:objectType";
    public static final String PROPERTY_LAST_MODIFIED = "sas:lastModified";
    public static final String PROPERTY_CREATED = "sas:created";
    public static final String PROPERTY_DESCRIPTION = "sas:description";
    public static final String PROPERTY_INTERNAL_VERSION = "sas:internalVersion";
    public static final String PROPERTY_CHECKIN_COMMENT = "sas:checkinComment";

    public static final String MIXIN_SAS_CONTENT = "mix:sasContent";
    public static final String MIXIN_PROPERTIES = "mix:properties";

    private JcrTemplate template;
    private JcrContentUtils jcrUtils;

    /**
     * Each DAO gets its own JcrContentUtils here, so it exists before any template is injected.
     */
    public BaseJCRDAO() {
        jcrUtils = new JcrContentUtils();
    }

    @Autowired
    public void setTemplate(JcrTemplate template) {
        this.template = template;
    }

    protected JcrTemplate getTemplate() {
        return this.template;
    }

    protected JcrContentUtils getJcrContentUtils() {
        return this.jcrUtils;
    }

    /**
     * Obtains a session from the template's session factory, so setTemplate must have run first. A
     * RepositoryException is logged and becomes a RuntimeException carrying only its message.
     */
    protected Session getSession() {
        try {
            return getTemplate().getSessionFactory().getSession();

        } catch (RepositoryException e) {
            log.error("Error getting jcr session", e);
            throw new RuntimeException("Error getting jcr session - " + e.getMessage());
        }
    }

    protected Node getNodeByPath(final String path, Session session)
         throws RepositoryException, PathNotFoundException
    {
        // Delegate to JcrContentUtils
        return jcrUtils.getNodeByPath(path, session);
    }

    /**
     * Drops at most one leading slash: "/a/b" gives "a/b", "//a" gives "/a", and a path without a
     * leading slash is returned unchanged.
     */
    protected String getRelPath(String absolutePath) {
        if (absolutePath.startsWith("/")) {
            return absolutePath.substring(1);

        } else {
            // TODO: Throw or just return passed value
            return absolutePath;
        }
    }

    protected boolean isVersioned(Node node) throws RepositoryException {
        return jcrUtils.isVersioned(node);
    }

    protected CheckoutStatus getCheckoutStatus(Node node) throws RepositoryException {
        return jcrUtils.getCheckoutStatus(node);
    }

    protected String getLatestCheckedInVersion(Node node) throws RepositoryException {
        // Delegate to JcrContentUtils
        return jcrUtils.getLatestCheckedInVersion(node);
    }

    protected String getCheckedOutBy(Node node) throws RepositoryException {
        // Delegate to JcrContentUtils
        return jcrUtils.getCheckedOutBy(node);
    }

    protected Date getCheckedOutDate(Node node) throws RepositoryException {
        // Delegate to JcrContentUtils
        return jcrUtils.getCheckedOutDate(node);
    }

    /**
     * Returns the sas:checkedOutBy property as it stands after JcrContentUtils has run, or null if
     * the node has no such property then.
     */
    protected Property setCheckedOutBy(Node node, String userid)
                throws RepositoryException
    {
        // Delegate to JcrContentUtils
        jcrUtils.setCheckedOutBy(node, userid);
        return node.hasProperty(PROPERTY_CHECKED_OUT_BY) ?
                node.getProperty(PROPERTY_CHECKED_OUT_BY) : null;
    }

    protected void setCheckedOutDate(Node node, Calendar date)
                throws RepositoryException
    {
        // Delegate to JcrContentUtils
        jcrUtils.setCheckedOutDate(node, date);
    }

    protected void enableVersioning(Node node, boolean checkin) throws RepositoryException {
        // Delegate to JcrContentUtils
        jcrUtils.enableVersioning(node, checkin);
    }

    protected Version getJcrVersion(Node node, final String versionName)
            throws RepositoryException, UnsupportedRepositoryOperationException
    {
        // Delegate to JcrContentUtils
        return jcrUtils.getJcrVersion(node, versionName);
    }

    protected Node getNodeByObjectIdentity(ObjectIdentity id, Session session) throws RepositoryException {
        return jcrUtils.getNodeByObjectIdentity(id, session);
    }


    /**
     * The three list converters keep input order and size, give an empty list for an empty array,
     * and propagate a RepositoryException when a value can't be read as the requested type.
     */
    protected List<String> getStringList(Value[] vals) throws RepositoryException {
        ArrayList<String> list = new ArrayList<String>(vals.length);
        for (int i = 0; i < vals.length; i++) {
            list.add(vals[i].getString());
        }

        return list;
    }

    protected List<Date> getDateList(Value[] vals) throws RepositoryException {
        ArrayList<Date> list = new ArrayList<Date>(vals.length);
        for (int i = 0; i < vals.length; i++) {
            // JCR returns dates as Calendar, and getTime turns each one into a Date with the same
            // instant but no time zone.
            list.add(vals[i].getDate().getTime());
        }

        return list;
    }

    protected List<Long> getLongList(Value[] vals) throws RepositoryException {
        ArrayList<Long> list = new ArrayList<Long>(vals.length);
        for (int i = 0; i < vals.length; i++) {
            list.add(vals[i].getLong());
        }

        return list;
    }

    /**
     * These single-value readers leave the handling of absent properties to JcrContentUtils.
     */
    protected String getStringProperty(Node node, String propName)
            throws RepositoryException
    {
        // Delegate to JcrContentUtils
        return jcrUtils.getStringProperty(node, propName);
    }

    protected Long getLongProperty(Node node, String propName)
            throws RepositoryException
    {
        // Delegate to JcrContentUtils
        return jcrUtils.getLongProperty(node, propName);
    }

    protected Date getDateProperty(Node node, String propName)
            throws RepositoryException
    {
        // Delegate to JcrContentUtils
        return jcrUtils.getDateProperty(node, propName);
    }

    /**
     * This deprecated alias of getStringListProperty uses the same delegate and gives the same
     * result.
     */
    @Deprecated
    protected List<String> getStringListProprety(Node node, String propName)
                 throws RepositoryException
    {
        return jcrUtils.getStringListProperty(node, propName);
    }


    protected List<String> getStringListProperty(Node node, String propName)
             throws RepositoryException
    {
        // Delegate to JcrContentUtils
        return jcrUtils.getStringListProperty(node, propName);
    }

    protected List<Date> getDateListProperty(Node node, String propName)
            throws RepositoryException
    {
        // Delegate to JcrContentUtils
        return jcrUtils.getDateListProperty(node, propName);
    }

    protected List<Long> getLongListProperty(Node node, String propName)
            throws RepositoryException
    {
        // Delegate to JcrContentUtils
        return jcrUtils.getLongListProperty(node, propName);
    }

    /**
     * These writers for multi-valued properties leave the conversion of the list into JCR values
     * entirely to JcrContentUtils.
     */
    protected void setStringListProperty(Node node, String propName, List<String> propValues)
            throws RepositoryException
    {
        // Delegate to JcrContentUtils
        jcrUtils.setStringListProperty(node, propName, propValues);
    }

    protected void setLongListProperty(Node node, String propName, List<Long> propValues)
            throws RepositoryException
    {
        // Delegate to JcrContentUtils
        jcrUtils.setLongListProperty(node, propName, propValues);
    }

    protected void setDateListProperty(Node node, String propName, List<Date> propValues)
            throws RepositoryException
    {
        // Delegate to JcrContentUtils
        jcrUtils.setDateListProperty(node, propName, propValues);
    }
}
