package org.apache.hadoop.hbase.security.token;

/**
 * The AK/SK credentials a request names: access key and user, and for temporary credentials the
 * security token; the project name is added for callers that IAM must scope to a project.
 */
public class AKSKRequestInfo {
  private final String accessKey;
  private final String userName;
  private String securityToken;
  private String projectName;

  public AKSKRequestInfo(String accessKey, String userName) {
    this.accessKey = accessKey;
    this.userName = userName;
  }

  public String getAccessKey() {
    return accessKey;
  }

  public String getUserName() {
    return userName;
  }

  public String getSecurityToken() {
    return securityToken;
  }

  public void setSecurityToken(String securityToken) {
    this.securityToken = securityToken;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }
}
