/*
 * Forwards the current request and response on the server to the given path, using the servlet
 * request dispatcher.
 */
package com.selledor.utils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebHandler {
    public static void findForward(HttpServletRequest request, HttpServletResponse response, String url ) throws Exception
    {
        request.getRequestDispatcher(url).forward(request, response);
    }
}
