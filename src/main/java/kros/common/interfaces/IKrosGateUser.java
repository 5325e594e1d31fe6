/*
 * Contract for a gate user: login, MD5 password digest, name, permission ids and timestamps. The
 * setters change the object and update stores it. isWebArmUser decides which web sessions a
 * message is sent to.
 */
package kros.common.interfaces;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Set;

public interface IKrosGateUser {

	public long getId();

	public String getLogin();

	public void setLogin(String login);

	public String getMd5Password();

	public void setMd5Password(String md5Password);

	public String getName();

	public void setName(String name);

	public Set<Long> getPermissions();

	public void setPermissions(Set<Long> permissions);

	public void setCreated(Timestamp created);

	public void setUpdated(Timestamp updated);

	public void setLastActivity(Timestamp lastActivity);

	public void setDeleted(boolean deleted);

	public boolean isWebArmUser();

	// saves the user
	public void update() throws SQLException;
}
