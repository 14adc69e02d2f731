package us.syroria.caterpillar.rest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/**
 * The JAX-RS application: the node and function resources under /api.
 */
@ApplicationPath("/api")
public class CaterpillarApplication extends Application {

	@Override
	public Set<Class<?>> getClasses() {
		// A non-empty set limits the application to these classes, so any new resource or provider
		// must be added here.
		return new HashSet<>(Arrays.asList(NodeResource.class, FunctionResource.class, GlobalsExceptionMapper.class));
	}

}
