/*
 * Exercises the JCR-backed content DAOs and helpers through fields inherited from
 * RepositoryTestSupport. The tests cover creation in base folders and under parents, lookup by
 * path and id, optimistic update, rename, deletion of objects and containers, file contents,
 * children of one type, validation, the admin check and attribute culling. The assertions also pin
 * down which failures arrive checked, which arrive unchecked, and when a lookup returns null.
 */
package com.ralnoro.svcs.common.client.dao.jcr;

import static com.ralnoro.svcs.example.Example.DOCUMENT;
import static com.ralnoro.svcs.example.Example.FOLDER;
import static com.ralnoro.svcs.example.Example.named;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.services.security.login.OMIServerPrincipal;
import com.ralnoro.services.security.login.PFSPrincipal;
import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.framework.client.ContainerNotEmptyException;
import com.ralnoro.svcs.content.framework.client.ContentNode;
import com.ralnoro.svcs.content.framework.client.InvalidNameException;
import com.ralnoro.svcs.content.framework.client.InvalidParentException;
import com.ralnoro.svcs.content.framework.client.ObjectExistsException;
import com.ralnoro.svcs.content.framework.client.ObjectModifiedException;
import com.ralnoro.svcs.content.framework.client.ObjectNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

class ContentDaoTest extends RepositoryTestSupport {

    /**
     * Folders and ObjectFileDao objects are both created without a parent, yet each findAll lists
     * only its own kind, and the file list holds exactly the one name.
     */
    @Test
    void job1_createInBaseFolderAndListThem() throws Exception {
        ContentNode folder = folders.create(named("job1 [a]", "first"));
        context.getBean(ObjectFileDao.class).create(named("job1.txt", null));

        assertEquals("job1 [a]", folder.getName());
        assertEquals("alice", folder.getCreatedBy());
        List<String> listed = names(folders.findAll());
        assertTrue(listed.contains("job1 [a]"));
        assertFalse(listed.contains("job1.txt"));
        assertEquals(List.of("job1.txt"), names(context.getBean(ObjectFileDao.class).findAll()));
        // A duplicate name fails with the checked ObjectExistsException, while a name containing
        // ':' fails as a RuntimeException carrying the validation message.
        assertThrows(ObjectExistsException.class, () -> folders.create(named("job1 [a]", null)));
        RuntimeException invalid = assertThrows(RuntimeException.class, () -> folders.create(named("a:b", null)));
        assertTrue(invalid.getMessage().startsWith("Validation exception: ':' not allowed"), invalid.getMessage());
    }

    @Test
    void job2_createNodeInFolderAndFindItByPath() throws Exception {
        ContentNode folder = newFolder();
        ContentNode document = newDocument(folder, "memo|1", "a memo");
        // The path is /content/, then the folder name, then the document name, with the '|' kept
        // as it is.
        String path = "/content/" + folder.getName() + "/memo|1";

        assertEquals(path, document.getPath());
        ContentNode found = documents.findByPath(path);
        assertEquals(document.getId(), found.getId());
        assertEquals("a memo", found.getDescription());
        assertEquals("Document", found.getObjectTypeName());
        // A document is not a valid parent for a document, and the same name may not be used twice
        // in one folder.
        assertThrows(InvalidParentException.class, () -> documents.create(id(document), named("inner", null)));
        assertThrows(ObjectExistsException.class, () -> newDocument(folder, "memo|1", null));
        // findByPath returns null rather than throwing: for an unknown path, for the folder's own
        // path, which is not a document, and for the root.
        assertNull(documents.findByPath(path + "x"));
        assertNull(documents.findByPath("/content/" + folder.getName()));
        assertNull(documents.findByPath("/"));
    }

    @Test
    void job3_findById() throws Exception {
        ContentNode folder = newFolder();
        ContentNode document = newDocument(folder, "memo", "a memo");

        ContentNode found = documents.findById(document.getId());
        assertEquals("memo", found.getName());
        assertEquals(document.getPath(), found.getPath());
        assertEquals(document.getCreationDate(), found.getCreationDate());
        // Null, not an exception, for a malformed id, an unknown UUID, and the id of a folder
        // asked of documents.
        assertNull(documents.findById("not-a-uuid"));
        assertNull(documents.findById(UUID.randomUUID().toString()));
        assertNull(documents.findById(folder.getId()));
    }

    @Test
    void job4_updateWithTheOptimisticCheck() throws Exception {
        ContentNode document = newDocument(newFolder(), "memo", "a memo");
        document.setDescription("changed");

        // Example: if create gave internalVersion n, the update returns n + 1 and stores the new
        // description.
        ContentNode updated = documents.update(document);
        assertEquals("changed", updated.getDescription());
        assertEquals(document.getInternalVersion() + 1, updated.getInternalVersion());
        assertEquals("changed", documents.findById(document.getId()).getDescription());
        // document still carries n, so a second update with it is stale and fails; the returned
        // copy with n + 1 can be updated again.
        assertThrows(ObjectModifiedException.class, () -> documents.update(document));
        updated.setDescription("again");
        assertEquals("again", documents.update(updated).getDescription());
        documents.delete(updated);
        assertThrows(ObjectNotFoundException.class, () -> documents.update(updated));
    }

    @Test
    void job5_rename() throws Exception {
        ContentNode folder = newFolder();
        ContentNode document = newDocument(folder, "memo", "a memo");

        // rename validates the new name: a backslash is refused and an asterisk is allowed.
        assertThrows(InvalidNameException.class, () -> documents.rename(document, "a\\b"));
        ContentNode renamed = documents.rename(document, "note*");
        // The id stays, only the last path segment changes, and the old path no longer resolves.
        assertEquals(document.getId(), renamed.getId());
        assertEquals("note*", renamed.getName());
        assertEquals("/content/" + folder.getName() + "/note*", renamed.getPath());
        assertNull(documents.findByPath(document.getPath()));
        // Forcing internalVersion to 7 makes the copy stale, and this failure arrives as a
        // RuntimeException wrapping ObjectModifiedException.
        renamed.setInternalVersion(7);
        RuntimeException stale = assertThrows(RuntimeException.class, () -> documents.rename(renamed, "other"));
        assertInstanceOf(ObjectModifiedException.class, stale.getCause());
        documents.delete(renamed);
        assertThrows(ObjectNotFoundException.class, () -> documents.rename(document, "other"));
    }

    @Test
    void job6_delete() throws Exception {
        ContentNode folder = newFolder();
        ContentNode first = newDocument(folder, "first", null);
        ContentNode second = newDocument(folder, "second", null);
        String folderPath = "/content/" + folder.getName();

        // delete returns true; afterwards findById gives null and deleteById throws
        // ObjectNotFoundException.
        assertTrue(documents.delete(first));
        assertNull(documents.findById(first.getId()));
        assertThrows(ObjectNotFoundException.class, () -> documents.deleteById(first.getId()));
        // While second remains, a non-recursive container delete fails by id and by path with the
        // unchecked ContainerNotEmptyException.
        assertThrows(ContainerNotEmptyException.class, () -> sas.deleteContainerById(id(folder), false));
        assertThrows(ContainerNotEmptyException.class, () -> sas.deleteContainerByPath(folderPath, FOLDER, false));
        // deleteByPath matches path and type together: the document path with FOLDER is not found,
        // and with DOCUMENT it is deleted.
        assertThrows(ObjectNotFoundException.class, () -> sas.deleteByPath(second.getPath(), FOLDER));
        assertTrue(sas.deleteByPath(second.getPath(), DOCUMENT));
        // Once empty, the folder is deleted without recursion; deleting it again by path fails
        // with ObjectNotFoundException even when recursive.
        assertTrue(sas.deleteContainerById(id(folder), false));
        assertThrows(ObjectNotFoundException.class, () -> sas.deleteContainerByPath(folderPath, FOLDER, true));

        ContentNode full = newFolder();
        newDocument(full, "child", null);
        assertTrue(sas.deleteContainerByPath("/content/" + full.getName(), FOLDER, true));
        assertNull(folders.findById(full.getId()));
    }

    @Test
    void job8_fileObjectsAndFileContents() throws Exception {
        ContentNode folder = newFolder();
        FileDao files = context.getBean(FileDao.class);
        ContentNode file = files.create(id(folder), named("report.txt", "a report"));
        ContentNode objectFile = context.getBean(ObjectFileDao.class).create(named("job8.txt", null));

        // Writes the bytes through JcrContentUtils in a template session, then reads back the
        // jcr:lastModified of the jcr:content child.
        Date contentModified = host.getTemplate().execute(session -> {
            new JcrContentUtils().setFileContents(session.getNode(file.getPath()),
                    new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)), "text/plain");
            // Without save the change would be dropped when the template logs the session out.
            session.save();
            return session.getNode(file.getPath() + "/jcr:content").getProperty("jcr:lastModified").getDate().getTime();
        });
        try (InputStream contents = sas.findFileContentsByPath(file.getPath())) {
            assertEquals("hello", new String(contents.readAllBytes(), StandardCharsets.UTF_8));
        }
        // By path the modified date is that of the contents; by id it stays the value create
        // returned, for FileDao and ObjectFileDao alike.
        assertEquals(contentModified, files.findByPath(file.getPath()).getModifiedDate());
        assertEquals(file.getModifiedDate(), files.findById(file.getId()).getModifiedDate());
        assertEquals(objectFile.getModifiedDate(), context.getBean(ObjectFileDao.class).findById(objectFile.getId()).getModifiedDate());
        // Null for a node without file contents and for a path that does not exist.
        assertNull(sas.findFileContentsByPath(newDocument(folder, "plain", null).getPath()));
        assertNull(sas.findFileContentsByPath("/content/none"));
    }

    @Test
    void job9_childrenOfAType() throws Exception {
        ContentNode folder = newFolder();
        newDocument(folder, "first", null);
        newDocument(folder, "second", null);
        context.getBean(FileDao.class).create(id(folder), named("file.txt", null));
        String path = "/content/" + folder.getName();

        // Only the two documents are listed, in this order, and the file in the same folder is
        // left out.
        assertEquals(List.of("first", "second"), names(sas.getChildrenOfTypeByPath(path, FOLDER, DOCUMENT, documents.getMapper())));
        assertEquals(List.of("first", "second"), names(sas.getChildrenOfTypeById(id(folder), DOCUMENT, documents.getMapper())));
        // Null rather than an empty list when the parent type does not match, the path is unknown
        // or the id is unknown.
        assertNull(sas.getChildrenOfTypeByPath(path, DOCUMENT, DOCUMENT, documents.getMapper()));
        assertNull(sas.getChildrenOfTypeByPath(path + "x", FOLDER, DOCUMENT, documents.getMapper()));
        assertNull(sas.getChildrenOfTypeById(new ObjectIdentity(FOLDER, UUID.randomUUID().toString()), DOCUMENT, documents.getMapper()));
    }

    @Test
    void job15_validateANewNameAndParent() throws Exception {
        JcrContentValidationDAO validation = context.getBean(JcrContentValidationDAO.class);
        // A random id; canCreate still succeeds below, so it does not need the parent to exist.
        ObjectIdentity folder = new ObjectIdentity(FOLDER, UUID.randomUUID().toString());

        assertTrue(validation.canCreate("a [draft] *|%", DOCUMENT, folder));
        for (String name : new String[] { "a\\b", "a/b", "a:b", " lead" }) {
            InvalidNameException e = assertThrows(InvalidNameException.class, () -> validation.canCreate(name, DOCUMENT, folder), name);
            // Each refusal, even of the leading space, reports the same three illegal characters
            // in this order.
            assertArrayEquals(new char[] { '\\', '/', ':' }, e.getIllegalChars());
        }
        assertThrows(InvalidParentException.class, () -> validation.canCreate("ok", DOCUMENT, new ObjectIdentity(DOCUMENT, "id")));
    }

    @Test
    void job16_adminCheck() {
        AdminChecker checker = context.getBean(AdminChecker.class);
        // The expected admin result for each user class: "Normal, trusted " counts as admin, while
        // "Normal,Trusted User" does not.
        Map<String, Boolean> userClasses = Map.of("Unrestricted", true, "Normal, trusted ", true, "Normal,Trusted User", false);
        for (Map.Entry<String, Boolean> userClass : userClasses.entrySet()) {
            // Map.of has no fixed iteration order, so the principals are cleared each round to
            // keep the rounds independent.
            principals.clear();
            principals.add(new PFSPrincipal("Unrestricted"));
            principals.add(new OMIServerPrincipal("alice", userClass.getKey()));
            assertEquals(userClass.getValue(), checker.isAdmin(), userClass.getKey());
        }
        principals.clear();
        principals.add(new PFSPrincipal("Trusted"));
        assertFalse(checker.isAdmin());
    }

    @Test
    void job17_cullSystemAttributes() {
        Map<QName, Object> attributes = new HashMap<>();
        for (String name : new String[] { "created", "createdBy", "description", "internalVersion", "lastModified", "modifiedBy", "objectType", "title" }) {
            attributes.put(new QName("urn:sas", name, "sas"), name);
        }
        // The same local name in another namespace; QName equality uses the namespace URI and the
        // local part, so this is a separate key.
        attributes.put(new QName("urn:my", "created", "my"), "mine");

        Map<QName, Object> culled = new JcrContentUtils().cullAttributeMap(attributes);
        // Only sas:title and the other namespace's created survive; the seven other sas names are
        // removed.
        assertEquals(Map.of(new QName("urn:sas", "title", "sas"), "title", new QName("urn:my", "created", "my"), "mine"), culled);
        // The input still has all nine entries, so cullAttributeMap returns a new map and leaves
        // its argument unchanged.
        assertEquals(9, attributes.size());
    }
}
