/*
 * After projects are read, tags every project with one random UUID per Maven session, which the
 * mojo requires and the listener searches by. It then wraps the request's existing execution
 * listener inside the staging listener and installs that in its place, so existing events are
 * still delivered. setWrappedListener must run before the replacement, or the previous listener
 * would be lost.
 */
package com.atlassian.maven.plugins.artifactory.staging;

import java.util.UUID;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.logging.Logger;

@Component(role = AbstractMavenLifecycleParticipant.class, hint = "com.atlassian.maven.plugins.LifecyclePaticipant")
public class LifecycleParticipant extends AbstractMavenLifecycleParticipant
{
    @Requirement
    private Logger logger;

    @Requirement(role = ArtifactoryStagingExecutionListener.class)
    ArtifactoryStagingExecutionListener lifecycleListener;

    @Override
    public void afterProjectsRead(MavenSession session)
    {
        //generate an unique UUID
        String uuid = UUID.randomUUID().toString();

        for (MavenProject mavenProject : session.getProjects())
        {
            mavenProject.getProperties().setProperty(Constants.ARTIFACTORY_STAGING_UUID, uuid);
        }
        lifecycleListener.setWrappedListener(session.getRequest().getExecutionListener());
        session.getRequest().setExecutionListener(lifecycleListener);
    }
}
