/*
 * Serves an HTML page listing the attribute map returned by the agent MBean's
 * "getBeanAttributeMap" action, one key and value per line, passed through escapeHtml so map text
 * is not read as markup.
 */
package zenteto;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  /**
   * Set before getWriter is called, so the writer encodes the page as windows-1252.
   */
  private static final String TEXT_HTML_CONTENT_TYPE = "text/html; charset=windows-1252";


  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // Each GET calls the action again and casts its result to HashMap.
    HashMap hshmap = (HashMap)JVMDAgentMBeanServer.jvmdBean.doAction("getBeanAttributeMap");
    String param0 ="";
    try{ param0 = request.getParameter("param0"); }
    catch(Exception e){e.printStackTrace();}


    // set the MIME type to Text/HTML
    response.setContentType(TEXT_HTML_CONTENT_TYPE);

    PrintWriter out = response.getWriter();
    // build the HTML code
    out.println("<html>");
    out.println("<head><title>JVMD Attributes</title></head>");
    out.println("<body>");
      // Each entry is removed from the returned map after it is written, so that map is empty once
      // the page is complete.
      Iterator it = hshmap.entrySet().iterator(); 
      while (it.hasNext()) {         
        Map.Entry pairs = (Map.Entry)it.next(); 
        out.println("<br><strong>" + escapeHtml(pairs.getKey()) + ":</strong> " + escapeHtml(pairs.getValue()) +  "</br>");            
        it.remove(); 
      }         
    out.println("</body></html>");
 
    // close the PrintWriter stream
    out.close();


  }

  /**
   * Escapes the five HTML special characters, including both quote kinds, and turns null into
   * "null". For example, "a<b" gives "a&lt;b".
   */
  private static String escapeHtml(Object value)
  {
    String s = String.valueOf(value);
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }


}
