/*
 * Starts a Jackrabbit repository configured from /repository.xml in a new temporary directory,
 * registers node types from a CND resource and creates the base node /content. The JcrTemplate,
 * logged in as admin, is the only access callers get. close shuts the repository down and deletes
 * the directory.
 */
package com.ralnoro.svcs.example;

import com.ralnoro.svcs.content.commons.springextensions.jcr.JcrTemplate;
import com.ralnoro.svcs.content.commons.springextensions.jcr.JcrSessionFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;

/**
 * The host for the tests and the README example: Jackrabbit in memory, with the content server's
 * node types and the base folder /content, a folder of object type 79.
 */
public class InMemoryRepository implements AutoCloseable {
    private final Path home;
    private final RepositoryImpl repository;
    private final JcrTemplate template;

    public InMemoryRepository() throws Exception {
        // A new directory per instance, so repositories of different test classes share no files.
        home = Files.createTempDirectory("jcr-home");
        try (InputStream xml = getClass().getResourceAsStream("/repository.xml")) {
            repository = RepositoryImpl.create(RepositoryConfig.create(xml, home.toString()));
        }
        template = new JcrTemplate(new JcrSessionFactory(repository, new SimpleCredentials("admin", "admin".toCharArray())));
        // Node types are registered first, in the same session, before /content is built.
        template.execute(session -> {
            try (Reader cnd = new InputStreamReader(getClass().getResourceAsStream(
                    "/com/ralnoro/svcs/common/client/dao/jcr/sas-nodetypes.cnd"), StandardCharsets.UTF_8)) {
                CndImporter.registerNodeTypes(cnd, session);
            } catch (org.apache.jackrabbit.commons.cnd.ParseException e) {
                // The CND parse error is rethrown as a RepositoryException.
                throw new RepositoryException(e);
            }
            Node content = session.getRootNode().addNode("content", "nt:davcollection");
            // mix:referenceable gives /content a JCR identifier of its own.
            content.addMixin("mix:referenceable");
            // 79 is Example.FOLDER, which is why the folder DAO lists content.
            content.setProperty("sas:objectType", 79L);
            // Until saved, the new node and its properties exist only in this session.
            session.save();
            return null;
        });
    }

    public JcrTemplate getTemplate() {
        return template;
    }

    @Override
    public void close() throws Exception {
        // The repository is shut down before its files are removed.
        repository.shutdown();
        try (Stream<Path> files = Files.walk(home)) {
            // Reverse order puts a directory's entries before the directory, so each directory is
            // empty when its turn comes.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
