/*
 * Redirects deployment of a non-snapshot project into a staging repository and records what the
 * end-of-session promotion needs. execute acts only when the invoked goals include a deploy goal,
 * the version is not a snapshot and skipStaging is false. It then reads the UUID that
 * LifecycleParticipant placed in project properties. It rewrites the distribution repository URL
 * to point at the staging repository, with the target repository and UUID appended as matrix
 * parameters. It also writes the enabled flag, repositories, URL and server id into project
 * properties. ArtifactoryStagingExecutionListener reads those properties after the build to search
 * and move the staged items.
 */
package com.atlassian.maven.plugins.artifactory.staging;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * Bound to VALIDATE, so the URL rewrite happens before the deploy phase of the same project
 * uploads anything.
 */
@Mojo(name = "staging", defaultPhase = LifecyclePhase.VALIDATE)
public class ArtifactoryStagingMojo extends AbstractMojo
{

    /**
     * When true, the project deploys to its normal repository and sets no staging properties.
     */
    @Parameter(defaultValue = "false", property = "skipStaging", required = false)
    private boolean skipStaging;

    @Parameter(property = "stagingRepository", required = true)
    private String stagingRepository;

    @Parameter(property = "artifactoryUrl", required = true)
    private String artifactoryUrl;

    @Parameter(property = "targetRepository", required = true)
    private String targetRepository;

    /**
     * Id of a settings server entry whose credentials the listener decrypts for the promotion
     * calls.
     */
    @Parameter(property = "serverId", required = true)
    private String serverId;

    @Parameter(required = true, defaultValue = "${session}")
    private MavenSession session;

    @Component
    private MavenProject project;

    /**
     * Comma-separated goal fragments that hasDeployGoals splits and matches against the session
     * goals.
     */
    private static final String DEPLOY_GOALS = "deploy,maven-deploy-plugin";

    @Override
    public void execute() throws MojoExecutionException
    {
        if (hasDeployGoals(session))
        {
            //you don't need to do staging for snapshot artifacts
            if (!project.getVersion().endsWith("SNAPSHOT"))
            {
                if (!skipStaging)
                {
                    getLog().info("This artifact will be deployed to staging repo: " + stagingRepository);

                    //the UUID of this build execution is set by LifecycleParticipant
                    //and is the same for all the modules in this maven execution.
                    //the staged artifacts are tagged with it, so that they can be searched by it
                    //when they are promoted
                    String uuid = project.getProperties().getProperty(Constants.ARTIFACTORY_STAGING_UUID);
                    // A blank UUID means LifecycleParticipant did not tag this project, and the
                    // build fails instead of deploying untagged artifacts.
                    if (StringUtils.isBlank(uuid))
                    {
                        throw new MojoExecutionException("No UUID generated for artifactory staging, Failing the build.");
                    }
                    else
                    {
                        //attach the properties as http parameters.
                        //valid properties are @targetRepository and @uuid
                        String httpParams = new StringBuilder()
                            .append(Constants.ARTIFACTORY_TARGET_REPOSITORY).append("=").append(targetRepository)
                            .append(";")
                            .append(Constants.ARTIFACTORY_STAGING_UUID).append("=").append(uuid)
                            .toString();

                        // With URL U, staging "staging", target "releases" and UUID "abc", this
                        // gives
                        // "U/staging;artifactory.staging.targetRepository=releases;artifactory.staging.uuid=abc".
                        // These are the property names the listener's AQL query filters on.
                        String stagingUrl = artifactoryUrl + "/" + stagingRepository + ";" + httpParams;
                        getLog().debug("This project will project will be deployed to following staging repo first: " + stagingUrl);

                        // Override the URL of artfactory repository for deployment
                        project.getDistributionManagementArtifactRepository().setUrl(stagingUrl);

                        project.getProperties().setProperty(Constants.ARTIFACTORY_STAGING_ENABLED, "true"); //the flag which to tell ArtifactoryStagingExecutionListener artifactory staging should start
                        project.getProperties().setProperty(Constants.ARTIFACTORY_TARGET_REPOSITORY, targetRepository);
                        project.getProperties().setProperty(Constants.ARTIFACTORY_STAGING_REPOSITORY, stagingRepository);
                        project.getProperties().setProperty(Constants.ARTIFACTORY_STAGING_ARTIFACTORY_URL, artifactoryUrl);
                        project.getProperties().setProperty(Constants.ARTIFACTORY_STAGING_SERVER_ID, serverId);
                    }
                }
                else
                {
                    getLog().debug("Skip artifactory staging becuase this project is configured so.");
                }
            }
            else
            {
                getLog().debug("Skip artifactory staging for snapshot");
            }
        }
        else
        {
            getLog().debug("Skip artifactory staging feature as this maven execution does not include deploy goals");
        }
    }

    /**
     * A goal matches when it contains either fragment. "deploy", "deploy:deploy" and
     * "org.apache.maven.plugins:maven-deploy-plugin:deploy" all match, and so does any goal name
     * that contains "deploy". An exact match returns at once; otherwise the accumulated substring
     * result is returned.
     */
    private boolean hasDeployGoals(MavenSession session)
    {
        boolean result = false;

        for (final String goal : DEPLOY_GOALS.split(","))
        {
            result = result || Iterables.any(session.getGoals(), new Predicate<String>()
            {
                @Override
                public boolean apply(String s)
                {
                    return s.equals(goal) || s.contains(goal);
                }
            });
            if (session.getGoals().contains(goal))
            {
                return true;
            }
        }

        return result;
    }
}
