package us.syroria.caterpillar.config;

/**
 * Cache connection settings, the {@code cache} section of GlobalsConfig.yml.
 */
public class CacheConfig {

	/**
	 * Both fields stay null until set. Nothing here supplies a default or checks the values.
	 */
	private String username;
	private String password;

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username the username
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

}
