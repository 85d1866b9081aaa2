package com.syrerio.xtela.availability.module;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Describes a module to acquire: its instance name, class, type ("java", or "chain" for a chain
 * of member modules), its properties and, for a chain, its member configurations in order.
 */
public class ModuleConfiguration {

	private String instanceName;
	private String className;
	private String type;
	/**
	 * Property names and values are kept as given. A property that was never set reads as null.
	 */
	private HashMap properties = new HashMap();
	private Vector members = new Vector();

	/**
	 * The type is stored as given; it is not checked here.
	 */
	public ModuleConfiguration(String instanceName, String className, String type) {
		this.instanceName = instanceName;
		this.className = className;
		this.type = type;
	}

	/**
	 * Creates the configuration of a member of the given chain, after the members it already has.
	 */
	public ModuleConfiguration(ModuleConfiguration chain, String instanceName, String className, String type) {
		this(instanceName, className, type);
		// A side effect of construction. The order in which member configurations are created is
		// the order of the chain, and a chain can hold the same name twice.
		chain.members.addElement(this);
	}

	public String getInstanceName() {
		return instanceName;
	}

	public String getClassName() {
		return className;
	}

	public String getType() {
		return type;
	}

	public String getProperty(String name) {
		return (String) properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public Enumeration getMembers() {
		return members.elements();
	}
}
