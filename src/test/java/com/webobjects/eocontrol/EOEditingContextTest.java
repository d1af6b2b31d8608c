package com.webobjects.eocontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

/** The EOF stand-in against an in-memory H2 database and the small model eomodel-eotest.txt. */
public class EOEditingContextTest {

	private static final String URL = "jdbc:h2:mem:eotest;DB_CLOSE_DELAY=-1";

	@BeforeAll
	public static void createSchema() throws SQLException {
		try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE FOLDER (RECORDID VARCHAR(32) PRIMARY KEY, NAME VARCHAR(100), PARENTID VARCHAR(32), DATEADDED TIMESTAMP)");
			s.execute("CREATE TABLE PERSON (RECORDID VARCHAR(32) PRIMARY KEY, NAME VARCHAR(100), AGE INTEGER, ACTIVE CHAR(1) DEFAULT 'Y', HOMEFOLDERID VARCHAR(32) REFERENCES FOLDER(RECORDID))");
			s.execute("CREATE TABLE FOLDERMEMBER (FOLDERID VARCHAR(32) NOT NULL, PERSONID VARCHAR(32) NOT NULL)");
			s.execute("CREATE TABLE NOTE (RECORDID VARCHAR(32) PRIMARY KEY, ENTITYNAME VARCHAR(40), TEXT CLOB, OWNERID VARCHAR(32) REFERENCES PERSON(RECORDID))");
		}
		NSMutableDictionary settings = new NSMutableDictionary();
		settings.setObjectForKey(URL, "URL");
		settings.setObjectForKey("sa", "username");
		settings.setObjectForKey("", "password");
		settings.setObjectForKey("org.h2.Driver", "driver");
		EOObjectStoreCoordinator.defaultCoordinator().setConnectionDictionary(settings);
		EOModel.setResourceName("eomodel-eotest.txt");
	}

	private static String query(String sql) throws SQLException {
		try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			StringBuilder b = new StringBuilder();
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					b.append(i > 1 ? "," : b.length() > 0 ? ";" : "").append(rs.getString(i));
				}
			}
			return b.toString();
		}
	}

	@Test
	public void insertFetchUpdateDelete() throws SQLException {
		EOEditingContext ec = new EOEditingContext();
		EOGenericRecord folder = new EOGenericRecord("Folder");
		ec.insertObject(folder);
		folder.takeValueForKey("Home", "name");
		folder.takeValueForKey("FOLDER-HOME", "recordID");
		EOGenericRecord ann = new EOGenericRecord("Person");
		ec.insertObject(ann);
		ann.takeValueForKey("Ann", "name");
		ann.takeValueForKey(Integer.valueOf(30), "age");
		ann.addObjectToBothSidesOfRelationshipWithKey(folder, "folder");
		EOGenericRecord memo = new EOGenericRecord("Memo");
		ec.insertObject(memo);
		memo.takeValueForKey("remember", "text");
		memo.takeValueForKey(ann, "owner");
		assertTrue(ec.hasChanges());
		ec.saveChanges();
		assertFalse(ec.hasChanges());
		String annID = (String) ann.valueForKey("recordID");
		assertEquals(32, annID.length());
		assertEquals("Ann,30,Y,Home", query("SELECT p.NAME, p.AGE, p.ACTIVE, f.NAME FROM PERSON p JOIN FOLDER f ON f.RECORDID = p.HOMEFOLDERID WHERE p.NAME = 'Ann'"));
		assertEquals("Memo,remember," + annID, query("SELECT ENTITYNAME, TEXT, OWNERID FROM NOTE"));
		assertEquals("Y", ann.valueForKey("active"));
		assertSame(folder, EOUtilities.objectWithPrimaryKeyValue(ec, "Folder", "FOLDER-HOME"));

		// another editing context: qualifier through a to-one key path, uniquing, inheritance
		EOEditingContext ec2 = new EOEditingContext();
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("folder.name = %@ and age > %@ and name caseInsensitiveLike %@",
				new NSArray(new Object[] { "Home", Integer.valueOf(20), "a*" }));
		NSArray found = ec2.objectsWithFetchSpecification(new EOFetchSpecification("Person", q, null));
		assertEquals(1, found.count());
		EOGenericRecord ann2 = (EOGenericRecord) found.objectAtIndex(0);
		assertSame(ann2, EOUtilities.objectMatchingKeyAndValue(ec2, "Person", "name", "Ann"));
		assertEquals("Home", ann2.valueForKeyPath("folder.name"));
		assertSame(ann2.valueForKey("folder"), EOUtilities.objectMatchingKeyAndValue(ec2, "Folder", "name", "Home"));
		NSArray notes = EOUtilities.objectsMatchingKeyAndValue(ec2, "Note", "owner", ann2);
		assertEquals("Memo", ((EOEnterpriseObject) notes.objectAtIndex(0)).entityName());
		assertEquals(0, EOUtilities.objectsMatchingKeyAndValue(ec2, "Person", "folder", null).count());

		// update, seen by the database and by the first editing context
		ann2.takeValueForKey(Integer.valueOf(31), "age");
		assertEquals(1, ec2.updatedObjects().count());
		ec2.saveChanges();
		assertEquals("31", query("SELECT AGE FROM PERSON WHERE NAME = 'Ann'"));
		assertEquals(Integer.valueOf(31), ann.valueForKey("age"));

		// revert
		ann2.takeValueForKey("Bob", "name");
		assertTrue(ec2.hasChanges());
		ec2.revert();
		assertEquals("Ann", ann2.valueForKey("name"));
		assertFalse(ec2.hasChanges());

		// raw rows and delete
		NSArray raw = EOUtilities.rawRowsForSQL(ec2, "test", "SELECT NAME, AGE FROM PERSON WHERE NAME = 'Ann'", null);
		assertEquals("Ann", ((NSDictionary) raw.objectAtIndex(0)).objectForKey("NAME"));
		raw = EOUtilities.rawRowsForSQL(ec2, "test", "SELECT COUNT(*) FROM PERSON WHERE NAME = 'Ann'", new NSArray("count"));
		assertEquals(1, ((Number) ((NSDictionary) raw.objectAtIndex(0)).objectForKey("COUNT")).intValue());
		ec2.deleteObject((EOEnterpriseObject) notes.objectAtIndex(0));
		ec2.deleteObject(ann2);
		ec2.saveChanges();
		assertEquals("", query("SELECT RECORDID FROM PERSON WHERE NAME = 'Ann'"));
		assertEquals("", query("SELECT RECORDID FROM NOTE"));
		assertEquals(null, ann2.editingContext());
	}

	@Test
	public void toManyAndManyToMany() throws SQLException {
		EOEditingContext ec = new EOEditingContext();
		ec.lock();
		try {
			EOGenericRecord root = new EOGenericRecord("Folder");
			ec.insertObject(root);
			root.takeValueForKey("Root", "name");
			for (String name : new String[] { "b-child", "a-child" }) {
				EOGenericRecord child = new EOGenericRecord("Folder");
				ec.insertObject(child);
				child.takeValueForKey(name, "name");
				root.addObjectToBothSidesOfRelationshipWithKey(child, "children");
			}
			EOGenericRecord eve = new EOGenericRecord("Person");
			ec.insertObject(eve);
			eve.takeValueForKey("Eve", "name");
			root.addObjectToBothSidesOfRelationshipWithKey(eve, "members");
			assertEquals(1, ((NSArray) eve.valueForKey("folders")).count());
			ec.saveChanges();
			String rootID = (String) root.valueForKey("recordID");
			assertEquals(rootID + ";" + rootID, query("SELECT PARENTID FROM FOLDER WHERE NAME LIKE '%-child'"));
			assertEquals("Root,Eve", query("SELECT f.NAME, p.NAME FROM FOLDERMEMBER m JOIN FOLDER f ON f.RECORDID = m.FOLDERID JOIN PERSON p ON p.RECORDID = m.PERSONID"));
		} finally {
			ec.unlock();
		}

		EOEditingContext ec2 = new EOEditingContext();
		EOGenericRecord root = (EOGenericRecord) EOUtilities.objectMatchingKeyAndValue(ec2, "Folder", "name", "Root");
		NSArray children = EOSortOrdering.sortedArrayUsingKeyOrderArray((NSArray) root.valueForKey("children"),
				new NSArray(EOSortOrdering.sortOrderingWithKey("name", EOSortOrdering.CompareAscending)));
		assertEquals("a-child,b-child", ((NSArray) children.valueForKey("name")).componentsJoinedByString(","));
		assertSame(root, ((EOGenericRecord) children.objectAtIndex(0)).valueForKey("parent"));
		NSArray sorted = ec2.objectsWithFetchSpecification(new EOFetchSpecification("Folder",
				EOQualifier.qualifierWithQualifierFormat("parent.name = 'Root'", null),
				new NSArray(EOSortOrdering.sortOrderingWithKey("name", EOSortOrdering.CompareDescending))));
		assertEquals("b-child,a-child", ((NSArray) sorted.valueForKey("name")).componentsJoinedByString(","));
		NSArray withEve = ec2.objectsWithFetchSpecification(new EOFetchSpecification("Folder",
				EOQualifier.qualifierWithQualifierFormat("members.name = %@", new NSArray("Eve")), null));
		assertEquals(1, withEve.count());
		assertSame(root, withEve.objectAtIndex(0));
		EOGenericRecord eve = (EOGenericRecord) ((NSArray) root.valueForKey("members")).objectAtIndex(0);
		assertSame(root, ((NSArray) eve.valueForKey("folders")).objectAtIndex(0));

		// moving a child and removing a member
		EOGenericRecord a = (EOGenericRecord) children.objectAtIndex(0);
		EOGenericRecord b = (EOGenericRecord) children.objectAtIndex(1);
		b.addObjectToBothSidesOfRelationshipWithKey(a, "children");
		assertEquals(1, ((NSArray) root.valueForKey("children")).count());
		eve.removeObjectFromBothSidesOfRelationshipWithKey(root, "folders");
		assertEquals(0, ((NSArray) root.valueForKey("members")).count());
		ec2.saveChanges();
		assertEquals("b-child", query("SELECT p.NAME FROM FOLDER f JOIN FOLDER p ON p.RECORDID = f.PARENTID WHERE f.NAME = 'a-child'"));
		assertEquals("", query("SELECT * FROM FOLDERMEMBER"));
	}
}
