/*
 * Gives each test class its own Jackrabbit repository and Spring context, built through
 * Example.createContext with the two file DAOs added, and closes both after the class. The static
 * fields hand the DAOs, the context and the SASJcrTemplate to subclasses, whose own @BeforeAll
 * methods run after startHost. Before each test the current user is reset to alice in Spring
 * Security's context. The helpers create uniquely named folders and documents and reduce node
 * lists to names.
 */
package com.ralnoro.svcs.common.client.dao.jcr;

import static com.ralnoro.svcs.example.Example.named;

import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.framework.client.ContentNode;
import com.ralnoro.svcs.example.Example;
import com.ralnoro.svcs.example.Example.DocumentDao;
import com.ralnoro.svcs.example.Example.FolderDao;
import com.ralnoro.svcs.example.InMemoryRepository;

import java.security.Principal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Starts the in-memory repository once per test class and joins the library as the README example
 * does, with two file DAOs more.
 */
abstract class RepositoryTestSupport {
    /**
     * Object type of both file DAOs, distinct from the folder (79) and document (80) types.
     */
    static final long FILE = 81L;
    /**
     * The session factory lambda returns this same set on every call, so its contents are seen by
     * all later calls.
     */
    static final Set<Principal> principals = new HashSet<>();
    static InMemoryRepository host;
    static AnnotationConfigApplicationContext context;
    static FolderDao folders;
    static DocumentDao documents;
    static SASJcrTemplate sas;
    /**
     * Numbers the folders so their names stay unique within one repository.
     */
    private static int count;

    @BeforeAll
    static void startHost() throws Exception {
        host = new InMemoryRepository();
        // The nested lambda is the user session factory; its inner lambda hands back the shared
        // principals set.
        context = Example.createContext(host.getTemplate(), () -> () -> principals, FileDao.class, ObjectFileDao.class);
        folders = context.getBean(FolderDao.class);
        documents = context.getBean(DocumentDao.class);
        sas = context.getBean(SASJcrTemplate.class);
    }

    @AfterAll
    static void stopHost() throws Exception {
        // The context is closed first, then the repository its template uses.
        context.close();
        host.close();
    }

    @BeforeEach
    void signInAlice() {
        // Every test starts as alice, even when the previous test ended signed in as bob.
        signIn("alice");
    }

    static void signIn(String user) {
        // The token carries only the user name, an empty password and no authorities.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, "", List.of()));
    }

    static ContentNode newFolder() throws Exception {
        // Pre-increment, so the first folder of a class is folder1.
        return folders.create(named("folder" + ++count, "a folder"));
    }

    static ContentNode newDocument(ContentNode folder, String name, String description) throws Exception {
        return documents.create(id(folder), named(name, description));
    }

    static List<String> names(List<ContentNode> objects) {
        return objects.stream().map(ContentNode::getName).toList();
    }

    static ObjectIdentity id(ContentNode object) {
        return new ObjectIdentity(object);
    }

    /** Files created in a folder. */
    static class FileDao extends JcrContentFileDAO<ContentNode> {
        /**
         * Same node type as documents; only the object type 81 tells these files apart. The empty
         * mapping hooks leave only what the base class maps.
         */
        FileDao() {
            super(ContentNode.class, FILE, "File", "nt:davresource");
        }

        @Override
        protected void mapJcrNodeToContentObject(Node node, ContentNode file) {
        }

        @Override
        protected void mapContentObjectToJcrNode(ContentNode file, Node node) {
        }
    }

    /** Files kept in the base folder /content, beside the folders. */
    static class ObjectFileDao extends JcrContentObjectFileDAO<ContentNode> {
        ObjectFileDao() {
            super(ContentNode.class, FILE, "File", "nt:davresource");
            // Unlike FileDao, these files sit directly under /content, like the folders.
            setBasePath("/content");
        }

        @Override
        protected void mapJcrNodeToContentObject(Node node, ContentNode file) {
        }

        @Override
        protected void mapContentObjectToJcrNode(ContentNode file, Node node) {
        }
    }
}
