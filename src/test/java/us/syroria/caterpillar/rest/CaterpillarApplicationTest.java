/*
 * Starts a Weld CDI container and a RESTEasy deployment of CaterpillarApplication once for the
 * whole class, with one fixed security context. Every test drives mock requests through the
 * dispatcher. Nothing is cleared between tests, so each test writes under its own global (ZZC,
 * ZZU, ZZP, ZZD, ZZL, ZZM), and the function tests check that ^XTMP is left empty. Error answers
 * come in two forms: some arrive in a 200 body, read through get. A missing node on delete arrives
 * as a 500 from the exception mapper.
 */
package us.syroria.caterpillar.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.jboss.resteasy.cdi.CdiInjectorFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import us.syroria.caterpillar.service.GlobalsPrincipal;

/**
 * Calls the API as a client does, through the application's resources, CDI and the services, on to
 * the in-memory Globals stand-in.
 */
class CaterpillarApplicationTest {

	/**
	 * Jackson's ObjectNode equality ignores field order, which is why the collation test checks
	 * the order on its own.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static WeldContainer container;
	private static ResteasyDeployment deployment;

	@BeforeAll
	static void start() {
		// Disabling isolation lets Weld treat the whole classpath as one bean archive, so the
		// services and transformer can be injected into the resources.
		container = new Weld().disableIsolation().initialize();
		deployment = new ResteasyDeployment();
		deployment.setApplication(new CaterpillarApplication());
		// CdiInjectorFactory makes RESTEasy obtain the resources through the container started
		// above, which fills their @Inject fields.
		deployment.setInjectorFactoryClass(CdiInjectorFactory.class.getName());
		deployment.start();
		// The resources ask the security context for its user principal alone.
		SecurityContext context = (SecurityContext) Proxy.newProxyInstance(SecurityContext.class.getClassLoader(),
				new Class<?>[] { SecurityContext.class }, (proxy, method, args) -> new GlobalsPrincipal("tester"));
		// The context is registered as a default context object, so every @Context SecurityContext
		// gets it. The proxy answers any method with the principal "tester", which COPY writes
		// into its output as user.
		deployment.getDispatcher().getDefaultContextObjects().put(SecurityContext.class, context);
	}

	@AfterAll
	static void stop() {
		// Shutdown runs in the reverse order of start: the deployment first, then the container it
		// depends on.
		deployment.stop();
		container.shutdown();
	}

	private static MockHttpResponse call(String method, String uri, String json) throws Exception {
		// The content type is always JSON, even for GET and DELETE. A null json sends no body at
		// all.
		MockHttpRequest request = MockHttpRequest.create(method, uri).contentType(MediaType.APPLICATION_JSON);
		if (json != null) {
			request.content(json.getBytes(StandardCharsets.UTF_8));
		}
		MockHttpResponse response = new MockHttpResponse();
		deployment.getDispatcher().invoke(request, response);
		return response;
	}

	private static JsonNode get(String uri) throws Exception {
		MockHttpResponse response = call("GET", uri, null);
		// Because get requires a 200, any error checked through it must come back in the body, not
		// as a failing status.
		assertEquals(200, response.getStatus());
		return MAPPER.readTree(response.getContentAsString());
	}

	private static void assertJson(String expected, JsonNode actual) throws Exception {
		// Lets the expected JSON be written with single quotes. Any apostrophe inside a value
		// would be turned into a double quote as well.
		assertEquals(MAPPER.readTree(expected.replace('\'', '"')), actual);
	}

	@Test
	void createReplacesNodeAndReadsBackInCollationOrder() throws Exception {
		// The first PUT writes "old". The second PUT to the same node must replace it, so "old" is
		// absent when the node is read back.
		assertEquals(204, call("PUT", "/nodes/TEST/ZZC/1", "{\"old\": \"x\"}").getStatus());
		String body = "{\"b\": \"x\", \"10\": \"ten\", \"9\": \"nine\", \"tags\": [\"p\", \"q\"], \"sub\": {\"k\": null}}";
		assertEquals(204, call("PUT", "/nodes/TEST/ZZC/1", body).getStatus());
		JsonNode node = get("/nodes/TEST/ZZC/1");
		// A null value reads back as "", and an array reads back as an object keyed by index.
		// Numeric subscripts collate numerically, 9 before 10, and before strings such as b.
		assertJson("{'9': 'nine', '10': 'ten', 'b': 'x', 'sub': {'k': ''}, 'tags': {'0': 'p', '1': 'q'}}", node);
		assertEquals(ImmutableList.of("9", "10", "b", "sub", "tags"), ImmutableList.copyOf(node.fieldNames()));
	}

	@Test
	void updateKeepsOtherSubnodes() throws Exception {
		call("PUT", "/nodes/TEST/ZZU", "{\"a\": \"1\", \"b\": \"2\"}");
		// A POST carrying only b sets b to 3 and leaves a untouched.
		assertEquals(204, call("POST", "/nodes/TEST/ZZU", "{\"b\": \"3\"}").getStatus());
		assertJson("{'a': '1', 'b': '3'}", get("/nodes/TEST/ZZU"));
	}

	@Test
	void readSelectsPieceOfValueAndAnswersConnectionError() throws Exception {
		call("PUT", "/nodes/TEST/ZZP/1", "{\"0\": \"a^b^c\"}");
		// piece=2 selects the second ^-delimited piece of "a^b^c", giving "b". A leaf value is
		// answered under "_value".
		assertJson("{'_value': 'b'}", get("/nodes/TEST/ZZP/1/0?piece=2"));
		assertJson("{'_value': 'a^b^c'}", get("/nodes/TEST/ZZP/1/0"));
		// The space, sent as %20, makes an invalid namespace name. The connection refuses it, and
		// the error message starts with <NAMESPACE>.
		JsonNode error = get("/nodes/NO%20SUCH/ZZP/1/0").path("error");
		assertTrue(error.path("errorMessage").asText().startsWith("<NAMESPACE>"));
	}

	@Test
	void deleteRemovesNodeAndAnswersErrorWhenMissing() throws Exception {
		call("PUT", "/nodes/TEST/ZZD/1", "{\"a\": \"1\"}");
		call("PUT", "/nodes/TEST/ZZD/2", "{\"a\": \"2\"}");
		assertEquals(204, call("DELETE", "/nodes/TEST/ZZD/1", null).getStatus());
		assertJson("{'2': {'a': '2'}}", get("/nodes/TEST/ZZD"));
		// Deleting ZZD/1 a second time finds nothing, which gives a 500 through the exception
		// mapper.
		MockHttpResponse missing = call("DELETE", "/nodes/TEST/ZZD/1", null);
		assertEquals(500, missing.getStatus());
		JsonNode error = MAPPER.readTree(missing.getContentAsString()).path("error");
		assertEquals("-1", error.path("errorCode").asText());
		assertTrue(error.path("errorMessage").asText().contains("does not exist"));
	}

	@Test
	void listAnswersEachPath() throws Exception {
		call("PUT", "/nodes/TEST/ZZL/1", "{\"0\": \"a^b\"}");
		// A POST to the bare namespace carries a list of paths. Each answer is keyed by its path
		// exactly as sent, piece suffix included.
		MockHttpResponse response = call("POST", "/nodes/TEST", "[\"ZZL/1/0?piece=2\", \"ZZL/1\"]");
		assertJson("{'ZZL/1/0?piece=2': {'_value': 'b'}, 'ZZL/1': {'0': 'a^b'}}", MAPPER.readTree(response.getContentAsString()));
	}

	@Test
	void malformedBodyAnswersBadRequest() throws Exception {
		// The test expects a body that cannot be parsed, here cut off after a key, to be answered
		// with 400.
		assertEquals(400, call("PUT", "/nodes/TEST/ZZM", "{\"a\":").getStatus());
	}

	@Test
	void executeWithJsonExchangesThroughXtmp() throws Exception {
		// COPY copies the input to the output and adds user. The array [1] comes back as {'0':
		// '1'}. Afterwards nothing is expected to remain under ^XTMP.
		MockHttpResponse response = call("POST", "/functions/TEST/ZZECHO/COPY", "{\"name\": \"x\", \"list\": [1]}");
		assertJson("{'name': 'x', 'list': {'0': '1'}, 'user': 'tester'}", MAPPER.readTree(response.getContentAsString()));
		assertJson("{'_value': null}", get("/nodes/TEST/XTMP"));
	}

	@Test
	void executeWithParamsAnswersValue() throws Exception {
		// JOIN joins the param values with "^".
		assertJson("{'_value': 'a^b'}", get("/functions/TEST/ZZECHO/JOIN?param=a&param=b"));
	}

	@Test
	void unknownRoutineAnswersError() throws Exception {
		// An unknown routine answers an error in a 200 body. On GET the error sits at the top
		// level, while on POST it sits under "exception". In both cases ^XTMP must still be empty.
		assertEquals("-1", get("/functions/TEST/ZZNONE/JOIN?param=a").path("error").path("errorCode").asText());
		JsonNode result = MAPPER.readTree(call("POST", "/functions/TEST/ZZNONE/COPY", "{}").getContentAsString());
		assertEquals("-1", result.path("exception").path("error").path("errorCode").asText());
		assertJson("{'_value': null}", get("/nodes/TEST/XTMP"));
	}

}
