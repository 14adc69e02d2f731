package us.syroria.caterpillar.config;

/**
 * Settings of the service, loaded from META-INF/GlobalsConfig.yml.
 */
public class GlobalsConfig {

	/**
	 * This is null until setCache is called, and nothing here supplies a default.
	 */
	private CacheConfig cache;

	/**
	 * @return the Cache connection settings
	 */
	public CacheConfig getCache() {
		return cache;
	}

	/**
	 * @param cache the Cache connection settings
	 */
	public void setCache(CacheConfig cache) {
		this.cache = cache;
	}

}
