/*
 * Switches the REST servlet's effective user to the given user name when it differs from the
 * servlet's real user. The request argument is not read.
 */
package org.apache.hadoop.hbase.rest;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestAclUtil {

  public static final Log LOG = LogFactory.getLog(RestAclUtil.class);

  public static void checkAcl(HttpServletRequest request, String userName) {

    RESTServlet servlet = RESTServlet.getInstance();
    String realUserName = servlet.getRealUser().getUserName();
    // Calling equals on userName throws NullPointerException if it is null.
    if (!userName.equals(realUserName)) {
      LOG.info("set effective user:" + userName);
      servlet.setEffectiveUser(userName);
    }
  }


}
