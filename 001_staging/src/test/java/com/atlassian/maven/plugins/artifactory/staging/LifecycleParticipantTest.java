/*
 * Checks LifecycleParticipant.afterProjectsRead. Every project in the session must get the same
 * generated staging uuid property. The request's execution listener must be replaced by the
 * participant's staging listener, which still passes events on to the listener it replaced. The
 * session is a mock returning two projects and a real DefaultMavenExecutionRequest.
 */
package com.atlassian.maven.plugins.artifactory.staging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Arrays;

import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.ExecutionListener;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;
import org.junit.Test;

public class LifecycleParticipantTest
{
    @Test
    public void projectsShareOneUuidAndStagingListenerWrapsTheSessionListener()
    {
        MavenProject first = new MavenProject();
        MavenProject second = new MavenProject();
        ExecutionListener original = mock(ExecutionListener.class);
        MavenExecutionRequest request = new DefaultMavenExecutionRequest().setExecutionListener(original);
        MavenSession session = mock(MavenSession.class);
        when(session.getProjects()).thenReturn(Arrays.asList(first, second));
        when(session.getRequest()).thenReturn(request);
        LifecycleParticipant participant = new LifecycleParticipant();
        // The staging listener is assigned straight to the field instead of being injected.
        participant.lifecycleListener = new ArtifactoryStagingExecutionListener();

        participant.afterProjectsRead(session);

        String uuid = first.getProperties().getProperty(Constants.ARTIFACTORY_STAGING_UUID);
        assertNotNull(uuid);
        assertEquals(uuid, second.getProperties().getProperty(Constants.ARTIFACTORY_STAGING_UUID));
        // The request must now hold exactly the staging listener, not a copy.
        assertSame(participant.lifecycleListener, request.getExecutionListener());
        ExecutionEvent event = mock(ExecutionEvent.class);
        // Two events of different kinds, both expected to reach the original listener, so
        // forwarding is not limited to sessionEnded.
        request.getExecutionListener().projectStarted(event);
        request.getExecutionListener().mojoFailed(event);
        verify(original).projectStarted(event);
        verify(original).mojoFailed(event);
    }
}
