/*
 * Project property keys shared by the mojo, the lifecycle participant and the listener. The UUID
 * and target repository keys also serve as Artifactory item property names.
 */
package com.atlassian.maven.plugins.artifactory.staging;

public interface Constants
{
    String ARTIFACTORY_STAGING_ENABLED = "artifactory.staging.enabled";
    String ARTIFACTORY_STAGING_REPOSITORY = "artifactory.staging.stagingRepository";
    String ARTIFACTORY_TARGET_REPOSITORY = "artifactory.staging.targetRepository";
    String ARTIFACTORY_STAGING_UUID = "artifactory.staging.uuid";
    String ARTIFACTORY_STAGING_ARTIFACTORY_URL = "artifactory.staging.artifactoryUrl";
    String ARTIFACTORY_STAGING_SERVER_ID = "artifactory.staging.serverId";
}
