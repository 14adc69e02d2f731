/*
 * Hands out a Cache connection for a namespace, logging in with the username and password from the
 * injected cache configuration.
 */
package us.syroria.caterpillar.service.cache;

import com.intersys.globals.Connection;
import com.intersys.globals.ConnectionContext;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.syroria.caterpillar.config.CacheConfig;
import us.syroria.caterpillar.exception.GlobalsException;

@ApplicationScoped
public class ConnectionService {

	@Inject
	private CacheConfig config;
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Returns a Connection for the given namespace.
	 *
	 * @param namespace
	 * @return
	 * @throws GlobalsException
	 */
	public Connection createConnection(String namespace) throws GlobalsException {
		ConnectionContext.setOption(1, 3);
		Connection result = ConnectionContext.getConnection();
		// A connection that is already open is returned unchanged, and only its current namespace
		// is logged. The namespace argument is used only for a new login.
		if (result.isConnected()) {
			logger.debug("Connection namespace [{}].", result.getNamespace());
		} else {
			logger.debug("Connecting to Cache [{}]...", namespace);
			result.connect(namespace, config.getUsername(), config.getPassword());
			logger.debug("Connected to Cache [{}].", namespace);
		}
		return result;
	}

}
