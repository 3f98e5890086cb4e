/*
 * Checks that ArtifactoryStagingExecutionListener promotes staged items at session end. It
 * searches the staging repository by AQL for items tagged with the build's uuid and target
 * repository, then moves each item except maven-metadata.xml to the target repository. setUp
 * builds one project whose properties turn staging on, a settings Server whose encrypted password
 * a mocked SecDispatcher decrypts, and a mocked HTTP client that logs every request in requests.
 * The AQL search gets SEARCH_RESULT; every other request gets moveStatus, which a test may change
 * before calling sessionEnded. Each test also checks that the wrapped listener still receives
 * sessionEnded.
 */
package com.atlassian.maven.plugins.artifactory.staging;

import static org.codehaus.plexus.util.ReflectionUtils.setVariableValueInObject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.ExecutionListener;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.codehaus.plexus.logging.Logger;
import org.junit.Before;
import org.junit.Test;
import org.sonatype.plexus.components.sec.dispatcher.SecDispatcher;

public class ArtifactoryStagingExecutionListenerTest
{
    /**
     * Three staged items, one of them maven-metadata.xml; the first test expects moves for only
     * the jar and the pom, so the listener must drop the metadata file.
     */
    private static final String SEARCH_RESULT = "{\"results\":["
        + "{\"repo\":\"staging\",\"path\":\"com/example/app/1.0\",\"name\":\"app-1.0.jar\"},"
        + "{\"repo\":\"staging\",\"path\":\"com/example/app\",\"name\":\"maven-metadata.xml\"},"
        + "{\"repo\":\"staging\",\"path\":\"com/example/app/1.0\",\"name\":\"app-1.0.pom\"}]}";

    private final CloseableHttpClient client = mock(CloseableHttpClient.class);

    /**
     * Filled in call order by the client mock: each request's full URI, and for the AQL search
     * also its body, right after the URI.
     */
    private final List<String> requests = new ArrayList<>();

    /**
     * A real result handed out by the session mock, so a test can add a failure before
     * sessionEnded and count exceptions after it.
     */
    private final DefaultMavenExecutionResult result = new DefaultMavenExecutionResult();

    private final ExecutionListener wrapped = mock(ExecutionListener.class);

    private final ExecutionEvent event = mock(ExecutionEvent.class);

    /**
     * Overriding getCloseableHttpClient sends every request of the listener to the mock instead of
     * the network.
     */
    private final ArtifactoryStagingExecutionListener listener = new ArtifactoryStagingExecutionListener()
    {
        @Override
        protected CloseableHttpClient getCloseableHttpClient()
        {
            return client;
        }
    };

    /**
     * Status for every request that is not the AQL search; answerOtherThan200FailsTheBuild sets it
     * to 409.
     */
    private int moveStatus = 200;

    @Before
    public void setUp() throws Exception
    {
        MavenProject project = new MavenProject();
        project.getProperties().setProperty(Constants.ARTIFACTORY_STAGING_ENABLED, "true");
        project.getProperties().setProperty(Constants.ARTIFACTORY_STAGING_UUID, "the-uuid");
        project.getProperties().setProperty(Constants.ARTIFACTORY_TARGET_REPOSITORY, "release");
        project.getProperties().setProperty(Constants.ARTIFACTORY_STAGING_REPOSITORY, "staging");
        project.getProperties().setProperty(Constants.ARTIFACTORY_STAGING_ARTIFACTORY_URL, "http://localhost/artifactory");
        // The same id is given to the Server added to the settings below, which carries the user
        // and the encrypted password.
        project.getProperties().setProperty(Constants.ARTIFACTORY_STAGING_SERVER_ID, "artifactory");
        Server server = new Server();
        server.setId("artifactory");
        server.setUsername("admin");
        server.setPassword("{encrypted}");
        Settings settings = new Settings();
        settings.addServer(server);
        MavenSession session = mock(MavenSession.class);
        when(session.getProjects()).thenReturn(Collections.singletonList(project));
        when(session.getSettings()).thenReturn(settings);
        when(session.getResult()).thenReturn(result);
        when(event.getSession()).thenReturn(session);

        SecDispatcher secDispatcher = mock(SecDispatcher.class);
        when(secDispatcher.decrypt("{encrypted}")).thenReturn("password");
        // The listener's secDispatcher field is set by reflection; this mock decrypts only
        // "{encrypted}", giving "password".
        setVariableValueInObject(listener, "secDispatcher", secDispatcher);
        listener.logger = mock(Logger.class);
        listener.setWrappedListener(wrapped);

        // Records each request, then picks the reply by the URI path, so the search and the moves
        // can answer differently.
        when(client.execute(any(HttpUriRequest.class), any(HttpContext.class))).thenAnswer(invocation ->
        {
            HttpUriRequest request = invocation.getArgument(0);
            requests.add(request.getURI().toString());
            if (request.getURI().getPath().endsWith("/api/search/aql"))
            {
                // The body is read while the request is at hand, so the AQL query the listener
                // built lands in requests right after the search URI.
                requests.add(EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity()));
                return response(200, SEARCH_RESULT);
            }
            return response(moveStatus, "");
        });
    }

    /**
     * A mocked response with the given status, an empty reason phrase and the string as its
     * entity.
     */
    private static CloseableHttpResponse response(int status, String body) throws IOException
    {
        CloseableHttpResponse response = mock(CloseableHttpResponse.class);
        when(response.getStatusLine()).thenReturn(new BasicStatusLine(HttpVersion.HTTP_1_1, status, ""));
        when(response.getEntity()).thenReturn(new StringEntity(body));
        return response;
    }

    @Test
    public void stagedItemsButMetadataAreMovedToTargetRepository()
    {
        listener.sessionEnded(event);

        // Search first, with the query filtered on staging repo, uuid and target repository; then
        // one move per non-metadata result, keeping the path under release, e.g.
        // staging/com/example/app/1.0/app-1.0.jar goes to release/com/example/app/1.0/app-1.0.jar.
        assertEquals(Arrays.asList(
            "http://localhost/artifactory/api/search/aql",
            "items.find({\"repo\":{\"$eq\":\"staging\"},\"@artifactory.staging.uuid\":{\"$eq\":\"the-uuid\"},\"@artifactory.staging.targetRepository\":{\"$eq\":\"release\"}})",
            "http://localhost/artifactory/api/move/staging/com/example/app/1.0/app-1.0.jar?to=release/com/example/app/1.0/app-1.0.jar",
            "http://localhost/artifactory/api/move/staging/com/example/app/1.0/app-1.0.pom?to=release/com/example/app/1.0/app-1.0.pom"),
            requests);
        assertTrue(result.getExceptions().isEmpty());
        verify(wrapped).sessionEnded(event);
    }

    @Test
    public void failedBuildPromotesNothing()
    {
        // An exception already in the result stands for a failed build; the client must then see
        // no call at all, not even the search.
        result.addException(new RuntimeException("build failed"));

        listener.sessionEnded(event);

        verifyNoInteractions(client);
        verify(wrapped).sessionEnded(event);
    }

    @Test
    public void answerOtherThan200FailsTheBuild()
    {
        // The search still answers 200; only the moves get 409.
        moveStatus = 409;

        try
        {
            listener.sessionEnded(event);
            fail("expected ArtifactoryPromoteException");
        }
        catch (ArtifactoryPromoteException e)
        {
            // The listener both throws and records exactly one exception in the result.
            assertEquals(1, result.getExceptions().size());
        }
        // The wrapped listener is notified even when promotion throws.
        verify(wrapped).sessionEnded(event);
    }
}
