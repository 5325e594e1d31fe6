/*
 * Single shared holder of the web server and of the state of its WebSocket sessions. start builds
 * an embedded Jetty server whose /ws path creates a SessionHandler per connection. Every path sits
 * behind HTTP Basic login against the users loaded in DBCore. The session maps are concurrent, so
 * connection threads and senders such as WebSocketToolbox.sendToSessions can use them at the same
 * time.
 */
package kros.gate.http;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kros.common.interfaces.IKrosGateUser;
import kros.common.server.settings.Settings;

import org.eclipse.jetty.security.AbstractLoginService;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

// the gate's web server and its open web sessions
public class NetFactoryGate {
	private static final NetFactoryGate instance = new NetFactoryGate();

	/**
	 * Per-session data; sendToSessions reads each open session's user from here.
	 */
	private final Map<Session, SessionData> sessionData = new ConcurrentHashMap<Session, SessionData>();
	private final Set<Session> webSockets = ConcurrentHashMap.newKeySet();
	/**
	 * Holds the "toRemove" key from construction on, so callers can fetch it without a null check.
	 */
	private final Map<String, Set<Long>> newFaults = new ConcurrentHashMap<String, Set<Long>>();

	private NetFactoryGate() {
		newFaults.put("toRemove", ConcurrentHashMap.newKeySet());
	}

	public static NetFactoryGate getInstance() {
		return instance;
	}

	public Map<Session, SessionData> getSessionData() {
		return sessionData;
	}

	public Set<Session> getWebSockets() {
		return webSockets;
	}

	public Map<String, Set<Long>> getNewFaults() {
		return newFaults;
	}

	// starts the web server: SessionHandler at /ws, behind HTTP Basic login of the gate's users
	public void start() throws Exception {
		// Port from "web.port" in conf/kros.properties, default 8080.
		Server server = new Server(Integer.parseInt(Settings.getInstance().get("kros:web.port", "8080")));
		// SECURITY gives the context a security handler, which is set below.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SECURITY);
		context.addServlet(new ServletHolder(new WebSocketServlet() {
			@Override
			public void configure(WebSocketServletFactory factory) {
				// From the registered class, Jetty creates a new SessionHandler for each accepted
				// connection.
				factory.register(SessionHandler.class);
			}
		}), "/ws");
		// ANY_AUTH admits any logged-in user without checking roles, which is why loadRoleInfo can
		// return none.
		Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, Constraint.ANY_AUTH);
		constraint.setAuthenticate(true);
		ConstraintMapping mapping = new ConstraintMapping();
		mapping.setPathSpec("/*");
		mapping.setConstraint(constraint);
		ConstraintSecurityHandler security = new ConstraintSecurityHandler();
		security.setAuthenticator(new BasicAuthenticator());
		security.setLoginService(new AbstractLoginService() {
			{
				// The realm name sent in the Basic challenge.
				setName("KROS");
			}

			@Override
			protected String[] loadRoleInfo(UserPrincipal user) {
				return new String[0];
			}

			// the password is checked against the user's MD5
			@Override
			protected UserPrincipal loadUserInfo(String login) {
				IKrosGateUser user = WebSocketToolbox.findUserByLogin(login);
				// An unknown login returns null and the request is refused. Otherwise Jetty's MD5
				// credential hashes the sent password and compares it with the stored hex digest.
				return user == null ? null : new UserPrincipal(login, Credential.getCredential("MD5:" + user.getMd5Password()));
			}
		});
		security.addConstraintMapping(mapping);
		context.setSecurityHandler(security);
		server.setHandler(context);
		// start returns once the server runs; requests are served on Jetty's threads.
		server.start();
	}
}
