/*
 * Checks DBHelp's mapping between a bean and a Mongo BasicDBObject by DBField names. The test
 * includes a field inherited from a superclass and an unannotated field that is neither written
 * nor read.
 */
package org.draletro.db;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.Date;

import org.draletro.annotation.DBField;
import org.junit.Test;

import com.mongodb.BasicDBObject;

public class DBHelpTest {

	public static class Base {
		@DBField(name = "base_id")
		private Long id;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}
	}

	public static class User extends Base {
		@DBField(name = "user_name")
		private String userName;
		@DBField(name = "user_age")
		private Integer age;
		private String note;
		@DBField(name = "created")
		private Timestamp created;

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public Integer getAge() {
			return age;
		}

		public void setAge(Integer age) {
			this.age = age;
		}

		public String getNote() {
			return note;
		}

		public void setNote(String note) {
			this.note = note;
		}

		public Timestamp getCreated() {
			return created;
		}

		public void setCreated(Timestamp created) {
			this.created = created;
		}
	}

	@Test
	public void beanGoesToDocumentAndBack() {
		User user = new User();
		user.setId(5L);
		user.setUserName("li");
		user.setNote("not stored");
		BasicDBObject document = new BasicDBObject();
		DBHelp.putBean(user, document);
		// Exact equality proves putBean writes only non-null annotated fields: age and created are
		// null and left out, and note has no annotation.
		assertEquals(new BasicDBObject("base_id", 5L).append("user_name", "li"), document);

		document.put("user_age", 30);
		// note is skipped on read because its field has no DBField, even though a key of that name
		// is present.
		document.put("note", "ignored");
		// a date read from Mongo comes back as java.util.Date
		document.put("created", new Date(1000L));
		User back = new User();
		DBHelp.setBean(back, document);
		assertEquals(Long.valueOf(5L), back.getId());
		assertEquals("li", back.getUserName());
		assertEquals(Integer.valueOf(30), back.getAge());
		assertNull(back.getNote());
		// setBean turns the stored java.util.Date into the field's Timestamp with the same
		// millisecond value.
		assertEquals(new Timestamp(1000L), back.getCreated());
	}
}
