package com.renrevia.admin.servletfilter;

import com.renrevia.esapi.IQEncoder;
import com.renrevia.esapi.IQValidationException;
import com.renrevia.esapi.IQWhitelistData;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.application.ESAPIConfigurationManager;
import com.renrevia.services.uploads.SCMultipartRequest;
import com.webobjects.appserver.WOSession;
import com.webobjects.jspservlet.WOServletSessionStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Security filter
 * <p>
 * The filter inspects POST requests and validates their parameters with the
 * ESAPI based encoder. On a validation failure of user-entered data it keeps
 * the entered data (as comma separated character codes) in the session so it
 * can still be shown to the user, and redirects to the referring page or to
 * the general error page.
 * 
 */
public class SecurityFilter implements Filter {

  public static Logger logger = Logger.getLogger(SecurityFilter.class);

  // Handler types
  /**
   * General information about the errors.
   */
  public static final String SECURITY_HANDLER_GENERAL = "general";
  /**
   * Detailed information about the errors.
   */
  public static final String SECURITY_HANDLER_DETAIL = "detail";

  /**
   * Key of the default handler type in the system level map.
   */
  public static final String HANDLER_SYSTEM_DEFAULT = "default";

  // Handler levels
  /**
   * System level handler.
   */
  public static final String HANDLER_LEVEL_SYSTEM = "system";
  /**
   * Action level handler.
   */
  public static final String HANDLER_LEVEL_ACTION = "action";

  /**
   * The flag to determine whether the parameter is from user input or not
   */
  public static final String FLAG_IS_INPUT = "true";
  public static final String ERROR_PAGE = "resources/application/pages/SystemErrorPage.jsp";
  public static final String PARAM_SEPARATOR = "&";
  public static final String PARAM_CONNECTOR = "=";
  /**
   * The resource file name to store the mapping between pageName and handler
   * type
   */
  public static final String SECURITY_HANDLERMAP = "securityhandlermap.properties";
  /**
   * Init parameter key for Filter URI prefix
   */
  public static final String FILTER_URI_PREFIX = "filter-uri-prefix";
  /**
   * Reserved parameter name for action's name mapped to Renrevia OBJECT
   */
  public static final String PARENTACTION = "parentAction";
  /**
   * Reserved parameter name for user name mapped to Renrevia OBJECT
   */
  public static final String USERID = "userid";
  /**
   * Reserved parameter name for domain mapped to Renrevia OBJECT
   */
  public static final String DOMAIN = "domain";
  /**
   * session attribute name to save the validation messages
   */
  public static final String ERROR = "error";
  /**
   * session attribute name to save the user end encrypted values
   */
  public static final String ENCRYPTEDVALUE = "encryptValue";
  /**
   * a constant value to store IQEncoder in ServletContext
   */
  public static final String IQENCODER = "iqencoder";
  /**
   * String POST
   */
  public static final String POST = "POST";
  /**
   * String unknown
   */
  public static final String UNKNOWN = "unknown";

  /**
   * Header name and boundary marker of multipart requests.
   */
  public static final String CONTENT_TYPE = "Content-Type";
  public static final String BOUNDARY = "boundary=----";
  public static final String ENCODE_TYPE = "UTF-8";

  public static final String REFERER = "Referer";

  public static String filtURIPrefix;
  // Map for handler levels to the mapping of names and handler types
  // when start, we will load all mapping data from the resource file into it;
  // and then it will be referenced by each time validation failed.
  private static Map<String, Map<String, String>> handlerMap;

  /* Regex pattern for a part of a multipart/form-data body. */
  private Pattern multiParamNameValue = Pattern.compile("^[\r\n]*Content-Disposition: form-data; name=\"([^\"]*)\"([\\s\\S]*)------$");
  /* Request attribute names holding the user and site of the current request for the audit log. */
  private static final String AUDIT_USER_ATTRIBUTE = SecurityFilter.class.getName() + ".userInformation";
  private static final String AUDIT_SITE_ATTRIBUTE = SecurityFilter.class.getName() + ".site";

  public void init(FilterConfig filterConfig) throws ServletException {

    filtURIPrefix = filterConfig.getInitParameter(FILTER_URI_PREFIX);

    // read mapping file, and cache the content in a Map.
    handlerMap = new HashMap<String, Map<String, String>>();

    InputStream handlerConfig = null;
    handlerConfig = SecurityFilter.class.getClassLoader().getResourceAsStream(SECURITY_HANDLERMAP);
    if (null == handlerConfig) {
      logger.error("Failed to initialize the security handler map data, please check the resource \"" + SECURITY_HANDLERMAP
          + "\" in classpath");
      return;
    }

    try {

      Properties props = new Properties();
      props.load(handlerConfig);

      Enumeration<?> keys = props.propertyNames();
      String keyVal;
      String[] keyData;
      Map<String, String> map;
      while (keys.hasMoreElements()) {
        keyVal = (String) keys.nextElement();
        keyData = keyVal.split("\\.");
        if (keyData.length != 2) {
          continue;
        }

        if (!HANDLER_LEVEL_SYSTEM.equalsIgnoreCase(keyData[0]) && !HANDLER_LEVEL_ACTION.equalsIgnoreCase(keyData[0])) {
          continue;
        }

        map = handlerMap.get(keyData[0]);
        if (null == map) {
          map = new HashMap<String, String>();
          handlerMap.put(keyData[0], map);
        }

        map.put(keyData[1], props.getProperty(keyVal));
      }
    }
    catch (IOException e) {
      logger.error("Failed to initialize the security handler map data, please check the validation of the resource file \""
          + SECURITY_HANDLERMAP + "\"", e);
    }
    finally {
      try {
        handlerConfig.close();
      }
      catch (Exception e) {}
    }

  }

  private IQEncoder getIQEncoder(HttpServletRequest httpRequest) {
    ServletContext context = httpRequest.getSession().getServletContext();
    WOSession session = WOServletSessionStore.woSessionFromHttpSession(httpRequest.getSession(false));
    Site activeSite = session == null ? null : ((CVSession) session).activeSite();
    String siteRefKey = activeSite == null ? "SYSTEM" : activeSite.referenceKey();
    String encoderAttributeName = siteRefKey + "-" + IQENCODER;
    IQEncoder iqEncoder = (IQEncoder) context.getAttribute(encoderAttributeName);
    if (null == iqEncoder) {
      iqEncoder = IQEncoder.getInstance();

      Properties customESAPIProps = ESAPIConfigurationManager.getESAPIProperties(siteRefKey);
      Properties customWhiteListProps = ESAPIConfigurationManager.getWhitelistProperties(siteRefKey);
      Properties customValidationProps = ESAPIConfigurationManager.getValidationProperties(siteRefKey);
      iqEncoder.overrideWithCustomizations(customESAPIProps, customWhiteListProps, customValidationProps);
      context.setAttribute(encoderAttributeName, iqEncoder);
    }
    return iqEncoder;
  }

  /**
   * Filter POST request parameter by ESAPI, if there are some dangerous
   * parameter load a error page
   * 
   * @param parameterMap
   * @param httpRequest
   * @param httpResponse
   * @param iqEncoder
   * @return false if validation failed and the response has been redirected
   * @throws IOException
   */
  public boolean checkRequestParameters(Map<String, String[]> parameterMap, HttpServletRequest httpRequest,
      HttpServletResponse httpResponse, IQEncoder iqEncoder)
      throws IOException
  {
    long startTime = System.currentTimeMillis();
    boolean isValid = true;
    String referPath = refererPath(httpRequest.getHeader(REFERER));
    StringBuilder errorMessage = new StringBuilder();
    StringBuilder encryptValue = new StringBuilder();

    String errorFlag = null;
    String action = null;
    if (null != parameterMap) {
      StringBuilder valueString = new StringBuilder();
      String[] valueArray = parameterMap.get(PARENTACTION);
      Set<String> cancelButtons = SecurityFilterCancelLinks.CANCELBUTTONS;
      if (valueArray != null) {
        action = valueArray[0];
      }

      String[] login = parameterMap.get(USERID);
      String[] domain = parameterMap.get(DOMAIN);
      UserInformation userInformation = null;
      Site site = null;
      if (login != null && login.length > 0 && domain != null && domain.length > 0) {
        userInformation = new UserInformation();
        site = new Site();
        userInformation.setLogin(login[0]);
        site.setReferenceKey(domain[0].toUpperCase());
      }
      httpRequest.setAttribute(AUDIT_USER_ATTRIBUTE, userInformation);
      httpRequest.setAttribute(AUDIT_SITE_ATTRIBUTE, site);
      if (!cancelButtons.contains(action)) {
        for (Iterator<Map.Entry<String, String[]>> iterator = parameterMap.entrySet().iterator(); iterator.hasNext();) {
          Map.Entry<String, String[]> mapEntry = iterator.next();
          String key = mapEntry.getKey();
          valueArray = mapEntry.getValue();
          if ((null != valueArray) && (valueArray.length > 0)) {
            valueString.setLength(0);
            for (int i = 0; i < valueArray.length; i++) {
              valueString.append(valueArray[i]);
              valueString.append((char) 0x0001);
            }
            if (valueString.length() > 0) {
              valueString.deleteCharAt(valueString.length() - 1);
            }

            encryptValue.append(key);
            encryptValue.append((char) 0x0002);
            encryptValue.append(valueString);
            encryptValue.append((char) 0x0003);
          }
          // verify the parameter values, valid values are replaced by their safe form
          errorFlag = checkParamValue(iqEncoder, action, key, valueArray, httpRequest);
          if (null != errorFlag) {
            isValid = false;
            if (FLAG_IS_INPUT.equals(errorFlag)) {
              // user-input, need to keep it for user.
              errorMessage.append(key);
              errorMessage.append((char) 0x0001);
              errorMessage.append(errorFlag);
              
              final IQWhitelistData iqData = iqEncoder.getIQWhitelistData(null, key);
              if (iqData != null) {
                errorMessage.append((char)0x0001);
                errorMessage.append(iqData.getDescription());
              }
              
              errorMessage.append((char) 0x0002);
            }
            else {
              // got the malicious param, then redirect to error page directly.
              httpResponse.sendRedirect(httpRequest.getContextPath() + "/" + ERROR_PAGE);
              return isValid;
            }
          }
        }
      }
    }

    // if there are the malicious request parameters, then according to the
    // mapping file to redirect user to system-level error page or detailed
    // error page
    if (null != errorMessage && errorMessage.length() > 0) {
      isValid = false;
      // first, we remove the redundant separator at the end
      errorMessage.deleteCharAt(errorMessage.length() - 1);
      if (encryptValue.length() > 0) {
        encryptValue.deleteCharAt(encryptValue.length() - 1);
        encryptValue = getAsciiBytes(encryptValue);
      }

      // second, find the handler type from mapping
      String handlerType = findHandlerType(httpRequest, action);

      // third, according to the handler type, load the correct error page.
      if (SECURITY_HANDLER_GENERAL.equals(handlerType)) {
        httpResponse.sendRedirect(httpRequest.getContextPath() + "/" + ERROR_PAGE);
      }
      else {
        // set messages into session for showing on detailed page.
        httpRequest.getSession().setAttribute(ERROR, errorMessage.toString());
        httpRequest.getSession().setAttribute(ENCRYPTEDVALUE, encryptValue.toString());
        httpResponse.sendRedirect(referPath != null ? referPath : httpRequest.getContextPath() + "/" + ERROR_PAGE);

      }
      long endTime = System.currentTimeMillis();
      if (logger.isDebugEnabled())
        logger.debug("Security filter handler time(ms):" + (endTime - startTime));
      return isValid;
    }

    return isValid;

  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    long startTime = System.currentTimeMillis();
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    HttpServletResponse httpResponse = (HttpServletResponse) response;

    MultiReadableRequest multiReadableRequest = null;
    boolean isMultiPart = false;

    IQEncoder iqEncoder = getIQEncoder(httpRequest);

    // request URI will be used to determine the security filter should works on
    // or not.
    // When the request URI prefix is the same as the init parameter
    // ${filter-uri-prefix}, and it is POST method, then filter request
    // contents. It should not filter those content-type as multipart/form-data
    // because it is for file upload

    String requestURI = httpRequest.getRequestURI();
    // exclude context path in requestURI
    requestURI = requestURI.substring(httpRequest.getContextPath().length());
    httpRequest.setCharacterEncoding("UTF-8");

    String requestMethod = httpRequest.getMethod();
    if (requestMethod.equals(POST) && requestURI.startsWith(filtURIPrefix)) {
      String key = null;
      String value = null;
      Map<String, String[]> paramaterMap = new HashMap<String, String[]>();
      isMultiPart = SCMultipartRequest.isMultiPart(httpRequest);
      if (!isMultiPart) {
        multiReadableRequest = new MultiReadableRequest(httpRequest);
        ServletInputStream inputStream = multiReadableRequest.getInputStream();
        String requestBody = IOUtils.toString(inputStream, ENCODE_TYPE);
        StringTokenizer st = new StringTokenizer(requestBody.toString(), PARAM_SEPARATOR);
        while (st.hasMoreTokens()) {
          String setting = st.nextToken();

          // don't use split(), which is slow.
          int index = setting.indexOf("=");
          if (index > 0) {
            key = setting.substring(0, index);
            value = setting.substring(index + 1);
            try {
              String decoded = URLDecoder.decode(value, ENCODE_TYPE).trim();
              String[] previous = paramaterMap.get(key);
              if (previous == null) {
                paramaterMap.put(key, new String[] { decoded });
              }
              else {
                String[] values = Arrays.copyOf(previous, previous.length + 1);
                values[previous.length] = decoded;
                paramaterMap.put(key, values);
              }
            }
            catch (Exception e) {
              logger.error("Unable to Decode the value for  request parameter : " + key);
              httpResponse.sendRedirect(httpRequest.getContextPath() + "/" + ERROR_PAGE);
              return;
            }
          }

        }

        if (!checkRequestParameters(paramaterMap, multiReadableRequest, httpResponse, iqEncoder)) {
          return;
        }
      }
    }
    long endTime = System.currentTimeMillis();
    if (logger.isDebugEnabled())
      logger.debug("Security filter handler time(ms):" + (endTime - startTime));
    if (isMultiPart || !requestMethod.equals(POST) || !requestURI.startsWith(filtURIPrefix))
      chain.doFilter(request, response);
    else
      chain.doFilter(multiReadableRequest, response);

  }

  // check the parameter values, valid values are replaced by their safe form.
  // return null if all values are valid, else the isInput flag of the failure.
  private String checkParamValue(IQEncoder iqEncoder, String action, String paramName, String[] valueArray, HttpServletRequest httpRequest) {

    String errorFlag = null;
    for (int i = 0; i < valueArray.length; i++) {
      String value = valueArray[i];
      try {
        valueArray[i] = iqEncoder.safeRequestParameter(action, paramName, value);

      }
      catch (IQValidationException e) {

        /*
         * if there is a validation failure, check to see if it is from a form
         * by checking to see if the parameter was an input parameter (form
         * field), or if the parameter was from an href in a get request.
         */
        logger.error("Validation failed in security filter, request pagename/requestURI:"
            + iqEncoder.encodeForHTML(httpRequest.getRequestURI()) + "; action: " + iqEncoder.encodeForHTML(action) + "; paramName:"
            + iqEncoder.encodeForHTML(paramName) + "; value:" + iqEncoder.encodeForHTML(value)
            + ". For security reason, the parameter values logged here have been HTML encoded. ", e);
        String comments = ("Validation failed in security filter, Action: " + action + "; Param Name: "
            + iqEncoder.encodeForHTML(paramName) + "; paramValue: " + iqEncoder.encodeForHTML(value) + "; Reason: "
            + e.getExtraInfo("reason") + "; RegexName: " + e.getExtraInfo("regexName"));
        SecurityAuditLog.info(SecurityAuditLog.SecurityAction.SECURITY_ESAPI_LOG, null, (Site) httpRequest.getAttribute(AUDIT_SITE_ATTRIBUTE),
            (UserInformation) httpRequest.getAttribute(AUDIT_USER_ATTRIBUTE), comments, getClientIP(httpRequest));

        errorFlag = String.valueOf(e.getExtraInfo("isInput"));

        if (null == errorFlag) {
          errorFlag = "false";
        }
      }
    }
    return errorFlag;
  }

  // reduce the referring URL to its path and query, so the redirect stays on this server
  private static String refererPath(String referer) {
    if (referer == null) {
      return null;
    }
    try {
      URI uri = new URI(referer);
      String path = uri.getRawPath();
      if (path == null || path.length() == 0) {
        path = "/";
      }
      while (path.startsWith("//")) {
        path = path.substring(1);
      }
      String query = uri.getRawQuery();
      return query == null ? path : path + "?" + query;
    }
    catch (URISyntaxException e) {
      return null;
    }
  }

  public static StringBuilder getAsciiBytes(StringBuilder inputString) {
    char[] chars = inputString.toString().toCharArray();
    StringBuilder buffer = new StringBuilder();
    int charValue = 0;
    for (int i = 0; i < chars.length; i++) {
      charValue = chars[i];
      buffer.append(charValue);
      if (i < chars.length - 1)
        buffer.append(",");
    }
    return buffer;
  }

  public String findHandlerType(HttpServletRequest req, String action) {

    String handlerType = null;

    Map<String, String> systemHandlerMap = handlerMap.get(HANDLER_LEVEL_SYSTEM);
    if (POST.equalsIgnoreCase(req.getMethod())) {

      if (null != action) {
        Map<String, String> actionHandlerMap = handlerMap.get(HANDLER_LEVEL_ACTION);
        if (null != actionHandlerMap) {
          handlerType = actionHandlerMap.get(action);
        }

        if (null == handlerType && null != systemHandlerMap) {
          handlerType = systemHandlerMap.get(HANDLER_LEVEL_ACTION);
        }
      }
    }

    if (null == handlerType && null != systemHandlerMap) {
      handlerType = systemHandlerMap.get(HANDLER_SYSTEM_DEFAULT);
    }

    if (null == handlerType) {
      // default handler if there is no handler map specified in security mapping
      // resource file
      handlerType = SECURITY_HANDLER_DETAIL;
    }

    return handlerType;
  }

  private String getClientIP(HttpServletRequest request) {

    String clientIp = request.getHeader("x-forwarded-for");
    if (clientIp == null || clientIp.length() == 0 || UNKNOWN.equalsIgnoreCase(clientIp)) {
      clientIp = request.getHeader("Proxy-Client-IP");
    }
    if (clientIp == null || clientIp.length() == 0 || UNKNOWN.equalsIgnoreCase(clientIp)) {
      clientIp = request.getHeader("WL-Proxy-Client-IP");
    }
    if (clientIp == null || clientIp.length() == 0 || UNKNOWN.equalsIgnoreCase(clientIp)) {
      clientIp = request.getRemoteAddr();
    }
    return clientIp;
  }

  public void destroy() {}

}
