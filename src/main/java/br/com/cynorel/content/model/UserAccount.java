/*
 * Serializable user profile filled by UserAccountLoader from the data object of the reply; id and
 * gender stay null when absent.
 */
package br.com.cynorel.content.model;

import java.io.Serializable;
import java.util.Date;

public class UserAccount implements Serializable {
	private static final long serialVersionUID = -5713493233137216765L;

	public Integer id;
	public String name;
	public String password;
	public String email;
	public String phone;
	public Date birthday;
	public Integer gender;
	public boolean agent;
	public Date createdDate;

}
