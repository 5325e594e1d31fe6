/*
 * Holds one row of the users table, with the permission ids in a set. The constructor parses the
 * comma-separated permissions column into that set. update() joins the set back into a
 * comma-separated string and writes every column. A user with id 0 is inserted; the value
 * DBCore.execute returns becomes its id, and the user is then put into DBCore's user map. Any
 * other user is updated by id. The getters hand out the live fields, so changes to the returned
 * permission set are written by the next update().
 */
package kros.gate.primitives;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kros.common.interfaces.IKrosGateUser;
import kros.common.server.toolbox.DBCore;

// a user of the gate's web page; permissions are ids, stored as "1,2,3"
public class User implements IKrosGateUser {
	private long id;
	private String login, md5Password, name;
	private Set<Long> permissions = new HashSet<Long>();
	private Timestamp created, updated, lastActivity;
	private boolean deleted, webArmUser;

	public User() {
	}

	// a user loaded from the database
	public User(ResultSet rs) throws SQLException {
		// Used for a row that already exists. Note that the deleted column is not read here, so
		// deleted keeps its default of false.
		id = rs.getLong("id");
		login = rs.getString("login");
		md5Password = rs.getString("password");
		name = rs.getString("name");
		// The column must not be NULL, because split is called on it directly. A value of "1,
		// 3,,5" gives {1, 3, 5}: the blank piece is skipped and the others are trimmed. An empty
		// string gives an empty set. Any piece that is not a number throws NumberFormatException.
		for (String p : rs.getString("permissions").split(",")) {
			if (!p.isBlank()) {
				permissions.add(Long.parseLong(p.trim()));
			}
		}
		created = rs.getTimestamp("created");
		updated = rs.getTimestamp("updated");
		lastActivity = rs.getTimestamp("last_activity");
		webArmUser = rs.getBoolean("webarm");
	}

	// inserts a new user (id 0), else updates it
	public void update() throws SQLException {
		// Sorting keeps the stored text stable. {3, 1, 2} is written as "1,2,3", and an empty set
		// as "".
		String perms = permissions.stream().sorted().map(String::valueOf).collect(Collectors.joining(","));
		if (id == 0) {
			id = DBCore.execute("INSERT INTO users (login, password, name, permissions, created, updated, last_activity, deleted, webarm) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
					login, md5Password, name, perms, created, updated, lastActivity, deleted, webArmUser);
			// The map entry is added only on insert, and only after the id is known, so the user
			// is filed under its new id and not under 0.
			DBCore.getUsers().put(id, this);
		} else {
			DBCore.execute("UPDATE users SET login = ?, password = ?, name = ?, permissions = ?, created = ?, updated = ?, last_activity = ?, deleted = ?, webarm = ? WHERE id = ?",
					login, md5Password, name, perms, created, updated, lastActivity, deleted, webArmUser, id);
		}
	}

	public long getId() {
		return id;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getMd5Password() {
		return md5Password;
	}

	public void setMd5Password(String md5Password) {
		this.md5Password = md5Password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Set<Long> getPermissions() {
		return permissions;
	}

	/**
	 * The set is taken by reference, not copied, so later changes by the caller also reach the
	 * next update().
	 */
	public void setPermissions(Set<Long> permissions) {
		this.permissions = permissions;
	}

	public void setCreated(Timestamp created) {
		this.created = created;
	}

	public void setUpdated(Timestamp updated) {
		this.updated = updated;
	}

	public void setLastActivity(Timestamp lastActivity) {
		this.lastActivity = lastActivity;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isWebArmUser() {
		return webArmUser;
	}
}
