package us.syroria.caterpillar.rest;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import us.syroria.caterpillar.exception.ExceptionUtil;
import us.syroria.caterpillar.exception.GlobalsException;

/**
 * Answers a GlobalsException with a server error and the error JSON as its body.
 */
@Provider
public class GlobalsExceptionMapper implements ExceptionMapper<GlobalsException> {

	@Override
	public Response toResponse(GlobalsException exception) {
		// Every GlobalsException answers 500 with errorCode "-1". The exception's message becomes
		// errorMessage unchanged.
		return Response.serverError().type(MediaType.APPLICATION_JSON).entity(ExceptionUtil.buildError("-1", exception.getMessage())).build();
	}

}
