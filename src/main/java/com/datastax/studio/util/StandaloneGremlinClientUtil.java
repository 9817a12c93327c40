/*
 * A standalone program that connects to a Gremlin server with the driver's default cluster
 * settings, makes sure a graph named MULTI_META exists, then runs one explain traversal on it and
 * prints each result. Every request goes through a single client built when the class loads, with
 * Gryo serialization registered for TinkerGraph types. Evaluation messages bind "g" to the graph's
 * traversal source and can optionally run in a session under one random id.
 */
package com.datastax.studio.util;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.tinkerpop.gremlin.driver.Client;
import org.apache.tinkerpop.gremlin.driver.Cluster;
import org.apache.tinkerpop.gremlin.driver.ResultSet;
import org.apache.tinkerpop.gremlin.driver.Tokens;
import org.apache.tinkerpop.gremlin.driver.message.RequestMessage;
import org.apache.tinkerpop.gremlin.driver.ser.GryoMessageSerializerV1d0;
import org.apache.tinkerpop.gremlin.structure.io.gryo.GryoMapper;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerIoRegistry;

public class StandaloneGremlinClientUtil {

    private static final String GRAPH_NAME = "MULTI_META";

    private static final String GRAPH_ALIAS = GRAPH_NAME+".g";

    /**
     * Generated once per JVM, so every session request in a run shares the same server-side state.
     */
    private static final String sessionId = UUID.randomUUID().toString();
    private static final GryoMapper mapper = GryoMapper.build().addRegistry(TinkerIoRegistry.getInstance()).create();

    /**
     * Responses can be up to 10 * 1024 * 1024 = 10485760 bytes.
     */
    private static final Client client =
        Cluster.build()
            .maxContentLength(10 * 1024 * 1024)
            .serializer(new GryoMessageSerializerV1d0(mapper))
            .create()
            .connect();

    public static void main(String[] args) throws Exception {
        try {

            createGraphIfNotExists();

            String code = "g.V().both().explain()";
            runAndPrint(false, code);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception: the client is closed and the JVM exits with status 0.
            client.close();
            System.out.println("Done");
            System.exit(0);
        }
    }

    private static void createGraphIfNotExists() {
        // Sent as a plain script string, without the alias map that buildMessage adds.
        client.submit("system.graph('"+ GRAPH_NAME + "').ifNotExists().create()")
                .iterator().forEachRemaining(it -> System.out.println(it.getObject()));
    }

    private static ResultSet  run(boolean useSession, String code) throws ExecutionException, InterruptedException {
        RequestMessage msg = buildMessage(useSession, code);
        return client.submitAsync(msg).get();
    }

    private static void runAndPrint(boolean useSession, String code) throws ExecutionException, InterruptedException {
        RequestMessage msg = buildMessage(useSession, code);
        ResultSet  r = client.submitAsync(msg).get();
        r.iterator().forEachRemaining(it -> System.out.println(it.getObject()));
    }

    private static RequestMessage buildMessage(boolean useSession, String code) {
        RequestMessage.Builder msgBuilder = RequestMessage.build(Tokens.OPS_EVAL).addArg(Tokens.ARGS_GREMLIN, code);
        HashMap m = new HashMap();
        // Maps the script's "g" to "MULTI_META.g", so traversals run against that graph.
        m.put("g", GRAPH_ALIAS);
        msgBuilder.addArg(Tokens.ARGS_ALIASES, m);

        // Without this, the message goes to the driver's default sessionless processor; with it,
        // it goes to the "session" processor under the shared id.
        if(useSession) {
            // add session
            msgBuilder.processor("session").addArg(Tokens.ARGS_SESSION, sessionId);
        }

        return msgBuilder.create();
    }

}
