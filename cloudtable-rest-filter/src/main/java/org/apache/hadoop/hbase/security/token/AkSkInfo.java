package org.apache.hadoop.hbase.security.token;

/**
 * What IAM holds for an access key: its secret and the user it belongs to.
 */
public class AkSkInfo {
  private final String secret;
  private final IAMUserInfo iamUserInfo;

  public AkSkInfo(String secret, IAMUserInfo iamUserInfo) {
    this.secret = secret;
    this.iamUserInfo = iamUserInfo;
  }

  public String getSecret() {
    return secret;
  }

  public IAMUserInfo getIAMUserInfo() {
    return iamUserInfo;
  }

  /**
   * The project of an access key's IAM user.
   */
  public static class IAMUserInfo {
    private final String projectId;

    public IAMUserInfo(String projectId) {
      this.projectId = projectId;
    }

    public String getProjectId() {
      return projectId;
    }
  }
}
