package com.syrerio.xtela.availability.module;

/**
 * Acquires modules: loads the class a configuration names and configures an instance of it.
 */
public class ModuleManager {

	public Module acquireModule(ModuleConfiguration configuration) throws ModuleException {
		Module module;
		try {
			// A missing class, a class with no reachable no-argument constructor, or a class that
			// is not a Module ends up in the catch below.
			module = (Module) Class.forName(configuration.getClassName()).getDeclaredConstructor().newInstance();
		} catch (Exception | LinkageError e) {
			throw new ModuleException("Unable to create module " + configuration.getInstanceName()
					+ " of class " + configuration.getClassName() + " => " + e);
		}
		// Configuration happens outside the try, so a ModuleException from configure passes
		// through unwrapped.
		module.configure(configuration);
		return module;
	}
}
