/*
 * CDI producer that reads the configuration from a YAML resource once per application and exposes
 * its cache section as a separate injectable bean. Because it is an alternative, it applies only
 * when enabled.
 */
package us.syroria.caterpillar.inject;

import com.google.common.io.Closeables;

import java.io.InputStream;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Alternative;
import javax.enterprise.inject.Produces;

import org.yaml.snakeyaml.Yaml;

import us.syroria.caterpillar.config.CacheConfig;
import us.syroria.caterpillar.config.GlobalsConfig;

@Alternative
public class GlobalsConfigProducer {

	public static GlobalsConfig createConfig(InputStream is) {
		return new Yaml().loadAs(is, GlobalsConfig.class);
	}

	@Produces
	@ApplicationScoped
	public GlobalsConfig createConfig() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// The context class loader finds the resource inside the deployed application. A missing
		// file makes production throw instead of yielding a null config.
		InputStream is = cl.getResourceAsStream("META-INF/GlobalsConfig.yml");
		if (is == null) {
			throw new IllegalStateException("Missing META-INF/GlobalsConfig.yml");
		}
		try {
			return createConfig(is);
		} finally {
			Closeables.closeQuietly(is);
		}
	}

	@Produces
	@ApplicationScoped
	public CacheConfig createCacheConfig(GlobalsConfig config) {
		return config.getCache();
	}

}
