/*
 * Promotes staged artifacts once the Maven session ends, and otherwise passes each overridden
 * lifecycle event on to the listener it wraps. At session end, if the build recorded no exceptions
 * and some project carries the staging-enabled property, getPromoteParams copies the staging
 * settings from project properties into fields and decrypts the server credentials.
 * searchAndPromote then runs one AQL search per target repository for items tagged with the build
 * UUID, and moves each hit from the staging repository to that target over the REST API. The
 * fields are shared state, so getPromoteParams must run before any search or move. Any failure is
 * added to the session result and rethrown.
 */
package com.atlassian.maven.plugins.artifactory.staging;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.maven.execution.AbstractExecutionListener;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.ExecutionListener;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.Server;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.logging.Logger;
import org.sonatype.plexus.components.sec.dispatcher.SecDispatcher;
import org.sonatype.plexus.components.sec.dispatcher.SecDispatcherException;

/**
 * Registered under its own class as role, which lets LifecycleParticipant inject this instance and
 * install it as the session's execution listener.
 */
@Component(role = ArtifactoryStagingExecutionListener.class, hint = "default")
public class ArtifactoryStagingExecutionListener extends AbstractExecutionListener
{
    /**
     * Path appended to artifactoryUrl for the AQL search request.
     */
    private static final String ARTIFACTORY_REST_API = "/api/search/aql";
    /**
     * Placeholders are filled in order: staging repo, UUID, target repo. The two property names
     * match the matrix parameters the mojo appends to the deploy URL, so only items deployed by
     * this build for this target match.
     */
    private static final String AQL_TEMPLATE = "items.find({\"repo\":{\"$eq\":\"%s\"},\"@artifactory.staging.uuid\":{\"$eq\":\"%s\"},\"@artifactory.staging.targetRepository\":{\"$eq\":\"%s\"}})";

    @Requirement
    Logger logger;

    @Requirement
    private SecDispatcher secDispatcher;

    /**
     * Filled by getPromoteParams from project properties and read by the search, move and HTTP
     * helper methods.
     */
    private String artifactoryUrl;

    /**
     * Holds the decrypted copy from decrypt, not the settings entry itself.
     */
    private Server server;

    private String uuid;

    private String stagingRepo;

    /**
     * A set, so modules that name the same target repository trigger only one search and one move
     * pass for it.
     */
    private Set<String> targetRepos = Sets.newHashSet();

    /**
     * Event forwarding target. It may stay null, and every forwarder checks for that.
     */
    private ExecutionListener wrappedListener;

    @Override
    public void sessionEnded(ExecutionEvent executionEvent)
    {
        // Fails fast on a null event before the session is read.
        Preconditions.checkNotNull(executionEvent);

        MavenSession session = executionEvent.getSession();
        try
        {
            // Promotion runs only after a build with no recorded exceptions, so a failed build
            // leaves its artifacts in staging.
            if (!session.getResult().hasExceptions())
            {
                //check if artifactory staging plugin is enabled on maven project
                if (isArtifactoryStagingEnabled(session))
                {
                    // move the artifacts from staging repos to target repo
                    logger.debug("Artifactory staging is enabled, promoting staged artifacts now");
                    promoteArtifacts(session);
                }
                else
                {
                    logger.debug("Artifactory staging is not enabled.");
                }
            }
            else
            {
                logger.debug("Skipping artifactory staging as maven build fails");
            }

        }
        catch (Throwable t)
        {
            //cause maven build to fail
            session.getResult().addException(t);

            throw new ArtifactoryPromoteException(t);

        }
        finally
        {
            // don't forget to forward event to parent listener.
            if (wrappedListener != null)
            {
                // Runs in finally, so the wrapped listener still sees sessionEnded when promotion
                // throws.
                wrappedListener.sessionEnded(executionEvent);
            }
        }
    }

    /**
     * Called by LifecycleParticipant with the previous execution listener before this one replaces
     * it.
     */
    public void setWrappedListener(ExecutionListener wrappedListener)
    {
        this.wrappedListener = wrappedListener;
    }

    /**
     * Case-insensitive match on the flag set by the mojo: "TRUE" counts, while a missing property
     * or "yes" does not.
     */
    private boolean isArtifactoryStagingEnabled(MavenSession session)
    {
        for (MavenProject project : session.getProjects())
        {
            if ("true".equalsIgnoreCase(project.getProperties().getProperty(Constants.ARTIFACTORY_STAGING_ENABLED)))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Order matters: the parameters must be in the fields before the search and move calls read
     * them.
     */
    @VisibleForTesting
    protected void promoteArtifacts(MavenSession session)
    {
        getPromoteParams(session);
        searchAndPromote();
    }

    /**
     * Every enabled project writes to the same fields, so the last enabled project in session
     * order decides uuid, stagingRepo, artifactoryUrl and serverId. Its target repository is added
     * to the set alongside those of earlier enabled projects.
     */
    @VisibleForTesting
    protected void getPromoteParams(MavenSession session)
    {
        //read the params from the enabled projects
        String serverId = null;
        boolean stagingEnabled = false;
        for (MavenProject project : session.getProjects())
        {
            if ("true".equalsIgnoreCase(project.getProperties().getProperty(Constants.ARTIFACTORY_STAGING_ENABLED)))
            {
                stagingEnabled = true;

                uuid = project.getProperties().getProperty(Constants.ARTIFACTORY_STAGING_UUID);
                targetRepos.add(project.getProperties().getProperty(Constants.ARTIFACTORY_TARGET_REPOSITORY));
                stagingRepo = project.getProperties().getProperty(Constants.ARTIFACTORY_STAGING_REPOSITORY);
                artifactoryUrl = project.getProperties().getProperty(Constants.ARTIFACTORY_STAGING_ARTIFACTORY_URL);
                serverId = project.getProperties().getProperty(Constants.ARTIFACTORY_STAGING_SERVER_ID);
            }
        }
        // Looks up the settings server entry by the id taken from the last enabled project.
        server = session.getSettings().getServer(serverId);
        if (stagingEnabled)
        {
            // These checks are Java assertions, so they run only when assertions are enabled in
            // the JVM.
            assert StringUtils.isNotBlank(uuid);
            assert StringUtils.isNotBlank(stagingRepo);
            assert StringUtils.isNotBlank(artifactoryUrl);
            assert server != null;
        }
        try
        {
            // Replaces the field with a copy whose password has been decrypted; a
            // SecDispatcherException becomes a promotion exception.
            this.server = decrypt(server);
        }
        catch (SecDispatcherException e)
        {
            throw new ArtifactoryPromoteException(e);
        }
    }

    /**
     * The copy carries only username and decrypted password. No other Server settings reach the
     * HTTP helpers.
     */
    private Server decrypt(Server server) throws SecDispatcherException
    {
        Server result = new Server();
        result.setUsername(server.getUsername());
        result.setPassword(secDispatcher.decrypt(server.getPassword()));
        return result;
    }

    /**
     * For each target repository it first searches, then moves. An exception in either step ends
     * the loop, so later targets are left in staging.
     */
    private void searchAndPromote()
    {
        logger.info("Promoting artifacts");

        for (String targetRepo : targetRepos)
        {
            List<String> artifacts = searchArtifacts(targetRepo);
            moveArtifacts(artifacts, targetRepo);
        }

        logger.info("Successfully promoting all artifacts");
    }

    /**
     * Returns artifact paths relative to the repository root, in the order of the search response.
     */
    private List<String> searchArtifacts(final String targetRepo)
    {
        List<String> result = Lists.newArrayList();

        CloseableHttpClient client = getCloseableHttpClient();
        HttpClientContext httpClientContext = getHttpClientContext();

        HttpPost httpPost = new HttpPost();
        httpPost.setHeader("Content-Type", "text/plain");
        String url = this.artifactoryUrl + ARTIFACTORY_REST_API;

        CloseableHttpResponse response = null;

        try
        {
            httpPost.setURI(new URI(url));

            // With staging repo "staging", UUID "abc" and target "releases", the query matches
            // items in "staging" whose uuid property is "abc" and whose targetRepository property
            // is "releases".
            String aql = String.format(AQL_TEMPLATE, stagingRepo, uuid, targetRepo);

            InputStreamEntity httpEntity = new InputStreamEntity(new ByteArrayInputStream(aql.getBytes()));
            httpPost.setEntity(httpEntity);
            response = client.execute(httpPost, httpClientContext);

            int statusCode = response.getStatusLine().getStatusCode();
            // Only status 200 is accepted. Any other status aborts promotion before the body is
            // read.
            if (statusCode != 200)
            {
                throw new ArtifactoryPromoteException("Failed to search stageed artifacts. Status code: " + statusCode + "\n" + url);
            }

            Gson gson = new Gson();
            // Parsed into a raw HashMap. The "results" entry is a list of maps that hold at least
            // "path" and "name" per item.
            Map json = gson.fromJson(new JsonReader(new InputStreamReader(response.getEntity().getContent())), HashMap.class);
            List<Map<String, String>> artifactList = (List<Map<String, String>>) json.get("results");

            for (Map<String, String> artifact : artifactList)
            {
                // maven-metadata.xml entries are skipped. An item with path "com/x/1.0" and name
                // "x-1.0.jar" becomes "com/x/1.0/x-1.0.jar".
                if (!artifact.get("name").equals("maven-metadata.xml"))
                {
                    result.add(artifact.get("path") + "/" + artifact.get("name"));
                }
            }

        }
        catch (URISyntaxException e)
        {
            throw new ArtifactoryPromoteException(e);
        }
        catch (IOException e)
        {
            throw new ArtifactoryPromoteException(e);
        }
        finally
        {
            // The response is closed on both success and failure. A close error is swallowed so
            // that it cannot mask the outcome.
            try
            {
                if (response != null)
                {
                    response.close();
                }
            }
            catch (IOException e)
            {
                //ignored
            }
        }

        return result;
    }

    /**
     * Builds a new client with the decrypted credentials for any scope. It is protected so tests
     * can substitute a client.
     */
    @VisibleForTesting
    protected CloseableHttpClient getCloseableHttpClient()
    {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(this.server.getUsername(), this.server.getPassword()));

        return HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider).build();
    }

    /**
     * Builds a context with a BASIC scheme cached for the Artifactory host, so HttpClient sends
     * credentials with the first request instead of waiting for a 401 challenge.
     */
    @VisibleForTesting
    protected HttpClientContext getHttpClientContext()
    {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(this.server.getUsername(), this.server.getPassword()));

        // Create AuthCache instance
        AuthCache authCache = new BasicAuthCache();

        try
        {
            URI uri = new URI(artifactoryUrl);
            // Generate BASIC scheme object and put it to the local auth cache
            HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
            BasicScheme basicAuth = new BasicScheme();
            authCache.put(targetHost, basicAuth);

            // Add AuthCache to the execution context
            HttpClientContext context = HttpClientContext.create();
            context.setCredentialsProvider(credentialsProvider);
            context.setAuthCache(authCache);
            return context;
        }
        catch (URISyntaxException e)
        {
            throw new ArtifactoryPromoteException(e);
        }
    }

    /**
     * Moves one artifact per POST, reusing one client and context. The first non-200 status or IO
     * error aborts the rest, and artifacts moved before it stay in the target.
     */
    private void moveArtifacts(List<String> artifacts, String targetRepo)
    {
        CloseableHttpClient client = getCloseableHttpClient();
        HttpClientContext httpClientContext = getHttpClientContext();

        for (String artifactCannonicalPath : artifacts)
        {
            String artifactStagingPath = stagingRepo + "/" + artifactCannonicalPath;
            String artifactTargetPath = targetRepo + "/" + artifactCannonicalPath;

            // With URL U, staging "staging", target "releases" and path "a/b/c.jar", this gives
            // "U/api/move/staging/a/b/c.jar?to=releases/a/b/c.jar".
            String restUrl = artifactoryUrl + "/api/move/" + artifactStagingPath + "?to=" + artifactTargetPath;
            HttpPost httpPost = new HttpPost();
            CloseableHttpResponse response = null;

            try
            {
                httpPost.setURI(new URI(restUrl));

                response = client.execute(httpPost, httpClientContext);

                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != 200)
                {
                    throw new ArtifactoryPromoteException("Failed to move artifact: " + artifactCannonicalPath + statusCode);
                }
                logger.info("Successfully promoted artifact " + artifactStagingPath + " to " + artifactTargetPath);
            }
            catch (URISyntaxException e)
            {
                throw new ArtifactoryPromoteException(e);
            }
            catch (IOException e)
            {
                throw new ArtifactoryPromoteException(e);
            }
            finally
            {
                try
                {
                    if (response != null)
                    {
                        response.close();
                    }
                }
                catch (IOException e)
                {
                    //ignored
                }
            }
        }
    }

    /**
     * This and each following override only forward the event to the wrapped listener when one is
     * set.
     */
    @Override
    public void projectDiscoveryStarted(ExecutionEvent event)
    {
        if (wrappedListener != null)
        {
            wrappedListener.projectDiscoveryStarted(event);
        }
    }

    @Override
    public void sessionStarted(ExecutionEvent event)
    {
        if (wrappedListener != null)
        {
            wrappedListener.sessionStarted(event);
        }
    }

    @Override
    public void projectSkipped(ExecutionEvent event)
    {
        if (wrappedListener != null)
        {
            wrappedListener.projectSkipped(event);
        }
    }

    @Override
    public void projectStarted(ExecutionEvent event)
    {
        if (wrappedListener != null)
        {
            wrappedListener.projectStarted(event);
        }
    }

    @Override
    public void projectSucceeded(ExecutionEvent event)
    {
        if (wrappedListener != null)
        {
            wrappedListener.projectSucceeded(event);
        }
    }

    @Override
    public void projectFailed(ExecutionEvent event)
    {
        if (wrappedListener != null)
        {
            wrappedListener.projectFailed(event);
        }
    }

    @Override
    public void forkStarted(ExecutionEvent event)
    {
        if (wrappedListener != null)
        {
            wrappedListener.forkStarted(event);
        }
    }

    @Override
    public void forkSucceeded(ExecutionEvent event)
    {
        if (wrappedListener != null)
        {
            wrappedListener.forkSucceeded(event);
        }
    }

    @Override
    public void forkFailed(ExecutionEvent event)
    {
        if (wrappedListener != null)
        {
            wrappedListener.forkFailed(event);
        }
    }

    @Override
    public void mojoSkipped(ExecutionEvent event)
    {
        if (wrappedListener != null)
        {
            wrappedListener.mojoSkipped(event);
        }
    }

    @Override
    public void mojoStarted(ExecutionEvent event)
    {
        if (wrappedListener != null)
        {
            wrappedListener.mojoStarted(event);
        }
    }

    @Override
    public void mojoSucceeded(ExecutionEvent event)
    {
        if (wrappedListener != null)
        {
            wrappedListener.mojoSucceeded(event);
        }
    }

    @Override
    public void mojoFailed(ExecutionEvent event)
    {
        if (wrappedListener != null)
        {
            wrappedListener.mojoFailed(event);
        }
    }

    @Override
    public void forkedProjectStarted(ExecutionEvent event)
    {
        if (wrappedListener != null)
        {
            wrappedListener.forkedProjectStarted(event);
        }
    }

    @Override
    public void forkedProjectSucceeded(ExecutionEvent event)
    {
        if (wrappedListener != null)
        {
            wrappedListener.forkedProjectSucceeded(event);
        }
    }

    @Override
    public void forkedProjectFailed(ExecutionEvent event)
    {
        if (wrappedListener != null)
        {
            wrappedListener.forkedProjectFailed(event);
        }
    }
}
