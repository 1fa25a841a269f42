/*
 * Serializable record of contact details and a message, tied to an entity number and entityId,
 * with a nullable boxed id.
 */
package br.com.cynorel.content.model;

import java.io.Serializable;
import java.util.Date;

public class AgentContact implements Serializable {
	private static final long serialVersionUID = -6467779214652787912L;

	public int entity;
	public long entityId;
	public Long id;
	public String contactName;
	public String contactEmail;
	public String contactPhone;
	public String contactMessage;
	public boolean viewed;
	public Date createdDate;
}
