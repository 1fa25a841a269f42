/*
 * Serializable holder for an agent's profile; id is boxed and may be null, unlike the primitive
 * companyId.
 */
package br.com.cynorel.content.model;

import java.io.Serializable;
import java.util.Date;

public class Agent implements Serializable {
	private static final long serialVersionUID = -994224117411849304L;

	public Integer id;
	public int companyId;
	public String name;
	public String password;
	public String email;
	public String phone;
	public Date birthday;
	public String thumbUrl;
	public Date createdDate;
}
