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
     * The IAM user of an access key and its project.
     */
    public static class IAMUserInfo {
        private final String userId;
        private final String userName;
        private final String projectId;

        public IAMUserInfo(String userId, String userName, String projectId) {
            this.userId = userId;
            this.userName = userName;
            this.projectId = projectId;
        }

        public String getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getProjectId() {
            return projectId;
        }
    }
}
