/*
 * Performs a blocking HTTP GET and returns the body as text, or null on any failure, which callers
 * treat as no reply. The URL is the base joined to the parameters, with a 15 s connect timeout and
 * a 30 s read timeout.
 */
package com.misaza.qumi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * 连接到趣米服务器
 */
public final class HttpHelper {
	
    public static String httpGet(String baseUrl, String urlParameters) {
        String response = null;
        
        try {
            String urlStrBuffer = baseUrl + urlParameters;
            // Only spaces are encoded; every other character in the parameters passes through
            // unchanged.
            String requestURL = urlStrBuffer.replaceAll(" ", "%20");
            DebugLog.log("QuMiURLConnection", "原始地址baseURL: " + baseUrl);
            DebugLog.log("QuMiURLConnection", "请求地址requestURL: " + requestURL);
            URL url = new URL(requestURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(30000);
            response = urlConnection.getResponseMessage();
            StringBuilder sbuf = new StringBuilder();
            urlConnection.connect();
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                // readLine strips line endings and each line gets '\n' back, so a nonempty body
                // always ends with a newline; "abc" becomes "abc\n".
                sbuf.append(inputLine + '\n');
            }
            response = sbuf.toString();
        } catch (Exception e) {
            DebugLog.error("qumi连接", "exception: 连不上服务器or木有网络");
            response = null;
        }
        
        return response;
    }
}
