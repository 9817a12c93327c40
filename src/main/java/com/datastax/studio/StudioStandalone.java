/*
 * Boots an embedded Tomcat that serves two webapps: the backend at /api and the UI build at the
 * root context, on port 9091 by default. main parses the optional paths, calls run, then blocks in
 * await. shutdown and destroy act on the static server, which run sets only after start succeeds,
 * so both need a prior run.
 */
package com.datastax.studio;

import java.io.File;

import org.apache.catalina.Server;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ErrorPage;

public class StudioStandalone {

	public static final int PORT = 9091;

	public static final String DEFAULT_UI_DIR = "studio-ui/dist";

	public static final String DEFAULT_SERVER_DIR = "studio-api/src/main/webapp";

	public static final String UI_BASE = "";

	public static final String API_BASE = "/api";

	static Server server;

	public static void run(String uiLocation, String backendLocation) throws Exception {
		run(uiLocation, backendLocation, PORT);
	}

	public static void shutdown() throws Exception {
		server.stop();
	}

	public static void destroy() throws Exception {
		server.destroy();
	}

	public static void main(String[] args) throws Exception {
		String uiLocation = DEFAULT_UI_DIR;
		String backendLocation = DEFAULT_SERVER_DIR;

		// Zero arguments keep both defaults and two arguments replace both. One argument, or more
		// than two, prints the usage text and exits with status 1.
		if (args.length > 2 || args.length == 1) {
			System.err.println("Usage:\n\t[ui-dist-location] [backend-webapp-location]");
			System.exit(1);
		} else if (args.length == 2) {
			uiLocation = args[0];
			backendLocation = args[1];
		}

		run(uiLocation, backendLocation);

		server.await();
	}

	public static void run(String uiLocation, String backendLocation, int port) throws Exception {
		System.out.println("Working directory: " + new File("./").getAbsolutePath());
		Tomcat tomcat = new Tomcat();
		tomcat.setPort(port);
		tomcat.getConnector();
		tomcat.addWebapp(API_BASE, new File(backendLocation).getAbsolutePath());

		// Any 404 under the UI context is answered with /index.html, so routes that are not files
		// load the UI entry page.
		ErrorPage errorPage = new ErrorPage();
		errorPage.setErrorCode(404);
		errorPage.setLocation("/index.html");

		StandardContext context = (StandardContext) tomcat.addWebapp(UI_BASE, new File(uiLocation).getAbsolutePath());
		context.addWelcomeFile("/index.html");
		context.addErrorPage(errorPage);

		tomcat.start();
		server = tomcat.getServer();
	}
}
