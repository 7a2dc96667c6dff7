/*
 * Exercises JcrVersionDAO and the navigation service on a single document: putting it under
 * versioning, checking out, in and cancelling, per-user views of a checkout, reading versions and
 * labels, and navigating paths. Before each test a fresh folder holds a document doc with
 * description one, created as alice. The repository is shared by the whole class, so objects from
 * earlier tests remain, but each test uses only its own document. twoVersions leaves a fixed
 * history of 1.0 with description one and 1.1 with description two and comment second, with the
 * document checked in.
 */
package com.ralnoro.svcs.common.client.dao.jcr;

import static com.ralnoro.svcs.example.Example.DOCUMENT;
import static com.ralnoro.svcs.example.Example.FOLDER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.framework.client.ContentComponent;
import com.ralnoro.svcs.content.framework.client.ContentNode;
import com.ralnoro.svcs.content.framework.client.ObjectNotFoundException;
import com.ralnoro.svcs.content.navigation.client.ContainerNode;
import com.ralnoro.svcs.content.navigation.client.NavigationNode;
import com.ralnoro.svcs.content.navigation.spi.NodeNavigationService;
import com.ralnoro.svcs.content.versioning.client.CheckoutStatus;
import com.ralnoro.svcs.content.versioning.client.Version;
import com.ralnoro.svcs.content.versioning.client.VersioningException;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VersioningTest extends RepositoryTestSupport {
    /**
     * Reset before every test by createDocument.
     */
    private JcrVersionDAO versions;
    private ContentNode document;
    private ObjectIdentity documentId;

    @BeforeEach
    void createDocument() throws Exception {
        versions = context.getBean(JcrVersionDAO.class);
        document = newDocument(newFolder(), "doc", "one");
        documentId = id(document);
    }

    /** Versions the document as "one", then checks it out, edits it to "two" and checks it in. */
    private ContentNode twoVersions() throws Exception {
        // The order matters: checkOut fails on an unversioned document and update fails unless it
        // is checked out, so version comes first; checkIn then records the edit as 1.1.
        versions.version(documentId);
        versions.checkOut(documentId);
        document.setDescription("two");
        ContentNode updated = documents.update(document);
        versions.checkIn(documentId, "second");
        return updated;
    }

    private List<String> descriptions(List<? extends ContentComponent> objects) {
        return objects.stream().map(ContentComponent::getDescription).toList();
    }

    @Test
    void job10_putUnderVersioning() throws Exception {
        // A new document is not versioned until version creates its first version, named 1.0.
        assertFalse(versions.isVersioned(documentId));
        versions.version(documentId);
        assertTrue(versions.isVersioned(documentId));
        assertEquals(List.of("1.0"), versions.getVersionNames(documentId));
        // A random id names no object, so both calls throw ObjectNotFoundException.
        ObjectIdentity unknown = new ObjectIdentity(DOCUMENT, UUID.randomUUID().toString());
        assertThrows(ObjectNotFoundException.class, () -> versions.version(unknown));
        assertThrows(ObjectNotFoundException.class, () -> versions.isVersioned(unknown));
    }

    @Test
    void job11_checkOutCheckInAndCancel() throws Exception {
        // Before versioning, checking out and asking for the checkout status both throw
        // VersioningException.
        assertThrows(VersioningException.class, () -> versions.checkOut(documentId));
        assertThrows(VersioningException.class, () -> versions.getCheckoutStatus(documentId));
        twoVersions();

        // Version 1.1 holds the comment given at checkIn and the description saved before it.
        Version second = versions.getVersion(documentId, "1.1");
        assertEquals("second", second.getCheckinComment());
        assertEquals("two", second.getDescription());
        assertFalse(versions.getCheckoutStatus(documentId).isCheckedOut());
        // After twoVersions the document is checked in, so a second checkIn is refused.
        assertThrows(VersioningException.class, () -> versions.checkIn(documentId, "not checked out"));

        versions.checkOut(documentId);
        CheckoutStatus status = versions.getCheckoutStatus(documentId);
        assertTrue(status.isCheckedOut());
        // The checkout belongs to the signed-in user, and bob may not check in alice's checkout.
        assertEquals("alice", status.getCheckedOutBy());
        signIn("bob");
        assertThrows(VersioningException.class, () -> versions.checkIn(documentId, "by bob"));
        signIn("alice");
        // The edit to three is saved while checked out, then cancelCheckOut discards it: the
        // description returns to two and no version 1.2 is made.
        ContentNode pending = documents.findById(document.getId());
        pending.setDescription("three");
        documents.update(pending);
        versions.cancelCheckOut(documentId);
        assertEquals("two", documents.findById(document.getId()).getDescription());
        assertFalse(versions.getCheckoutStatus(documentId).isCheckedOut());
        assertEquals(List.of("1.0", "1.1"), versions.getVersionNames(documentId));
    }

    @Test
    void job3and4_versionedObjectCheckedOutByOneUser() throws Exception {
        versions.version(documentId);
        // A versioned document that is checked in refuses updates.
        RuntimeException checkedIn = assertThrows(RuntimeException.class, () -> documents.update(document));
        assertTrue(checkedIn.getMessage().contains("must be checked out"));
        versions.checkOut(documentId);
        document.setDescription("pending");
        documents.update(document);

        // Alice sees her pending edit, while bob reads the last checked-in description one, by id
        // and by path, and his update is refused.
        assertEquals("pending", documents.findById(document.getId()).getDescription());
        signIn("bob");
        assertEquals("one", documents.findById(document.getId()).getDescription());
        assertEquals("one", documents.findByPath(document.getPath()).getDescription());
        RuntimeException otherUser = assertThrows(RuntimeException.class, () -> documents.update(document));
        assertTrue(otherUser.getMessage().contains("checked out by another user"));
    }

    @Test
    void job12_readVersions() throws Exception {
        // An unversioned document has no history to read, so both calls throw.
        assertThrows(VersioningException.class, () -> versions.getAllVersions(documentId));
        assertThrows(VersioningException.class, () -> versions.getVersionNames(documentId));
        twoVersions();

        List<Version> all = versions.getAllVersions(documentId);
        // Versions come back in creation order, each with the description it was checked in with.
        assertEquals(List.of("1.0", "1.1"), all.stream().map(Version::getVersionName).toList());
        assertEquals(List.of("one", "two"), descriptions(all));
        // The type name Document comes from the ObjectTypeService that Example.createContext
        // registers.
        assertEquals("Document", all.get(0).getObjectTypeName());
        assertEquals("one", versions.getVersion(documentId, "1.0").getDescription());
        // Passing a version name to the DAO's finders reads that version's state instead of the
        // current one.
        assertEquals("one", documents.findById(document.getId(), "1.0").getDescription());
        assertEquals("two", documents.findByPath(document.getPath(), "1.1").getDescription());
        // SASJcrTemplate reads the same history when given the documents DAO's mapper.
        assertEquals(List.of("one", "two"), descriptions(sas.findAllVersionsById(documentId, documents.getMapper())));
        assertEquals(List.of("one", "two"), descriptions(sas.findAllVersionsByPath(document.getPath(), DOCUMENT, documents.getMapper())));
        // An unknown version name gives null from all three lookups rather than an exception.
        assertNull(versions.getVersion(documentId, "9.9"));
        assertNull(documents.findById(document.getId(), "9.9"));
        assertNull(documents.findByPath(document.getPath(), "9.9"));
    }

    @Test
    void job13_versionLabels() throws Exception {
        twoVersions();

        versions.addVersionLabel(documentId, "1.0", "approved");
        // Adding the same label to the same version again is accepted.
        versions.addVersionLabel(documentId, "1.0", "approved");
        // A label already on 1.0 cannot be added to 1.1.
        assertThrows(RuntimeException.class, () -> versions.addVersionLabel(documentId, "1.1", "approved"));
        assertEquals("1.0", versions.getVersionByLabel(documentId, "approved").getVersionName());
        assertEquals(List.of("approved"), versions.getVersion(documentId, "1.0").getVersionLabels());
        assertEquals(List.of("approved"), versions.getVersionLabels(documentId));
        // An unknown label gives null on lookup, and removing it does not throw.
        assertNull(versions.getVersionByLabel(documentId, "unknown"));
        versions.removeVersionLabel(documentId, "approved");
        versions.removeVersionLabel(documentId, "unknown");
        assertEquals(List.of(), versions.getVersionLabels(documentId));
    }

    @Test
    void job14_navigate() throws Exception {
        NodeNavigationService navigation = context.getBean(NodeNavigationService.class);
        // The folder path is the document path up to its last slash, e.g. /content/folder3/doc
        // gives /content/folder3.
        String folderPath = document.getPath().substring(0, document.getPath().lastIndexOf('/'));

        NavigationNode folder = navigation.getObjectByPath(folderPath, FOLDER);
        assertInstanceOf(ContainerNode.class, folder);
        assertEquals(folderPath, folder.getNavigationPath());
        // The folder's parent is the base node /content, which has the folder type.
        assertEquals(FOLDER, folder.getParentId().getObjectType());
        NavigationNode found = navigation.getObjectById(documentId);
        assertFalse(found instanceof ContainerNode);
        assertEquals("one", found.getContentObject().getDescription());
        assertEquals(document.getPath(), found.getNavigationPath());
        // The document's parent id is the id of the folder that holds it.
        assertEquals(folder.getContentObject().getId(), found.getParentId().getId());
        // The base node /content reports the fixed parent id ROOT_FOLDER_ID.
        assertEquals("ROOT_FOLDER_ID", navigation.getObjectByPath("/content", FOLDER).getParentId().getId());
        // A wrong object type, a missing path or an unknown id each give null.
        assertNull(navigation.getObjectByPath(folderPath, 99L));
        assertNull(navigation.getObjectByPath(folderPath + "/none", DOCUMENT));
        assertNull(navigation.getObjectById(new ObjectIdentity(DOCUMENT, UUID.randomUUID().toString())));
    }
}
