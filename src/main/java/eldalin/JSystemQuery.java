/*
 * Runs a system profiler command, turns its indented "key: value" output into a DOM tree, and
 * shows selected values as nested HTML tables in an applet's editor pane. Clicking Run disables
 * the button, shows the progress bar and starts a Task. Off the event thread, the Task calls
 * launchScript, then makeXml on the returned lines, then xpathtest on the resulting tree. When it
 * finishes, done puts the returned HTML, "Error", or a stack trace into the pane and restores the
 * controls. xpathtest reads a search definition from a URL and turns each of its elements that
 * carries a val attribute into an XPath over the profiler tree. It collects the results in table,
 * row and cell objects, which write HTML only when display is called on the top table.
 */
package eldalin;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.swingworker.SwingWorker;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JSystemQuery extends JApplet {
    private javax.swing.JButton jButton1;
    private javax.swing.JEditorPane jEditorPane1;
    private javax.swing.JPanel jPanel1;
    /**
     * Hidden after init and again whenever a Task finishes; shown only while a Task runs.
     */
    private javax.swing.JProgressBar jProgressBar1;
    private javax.swing.JScrollPane jScrollPane1;
    
    /**
     * Builds the components on the event dispatch thread and waits for that to finish, so the UI
     * exists before init returns; the progress bar starts hidden.
     */
    @Override
    public void init() {
        try {
            java.awt.EventQueue.invokeAndWait(new Runnable() {
                
                @Override
                public void run() {
                    initComponents();
                    jProgressBar1.setVisible(false);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Returns the profiler's standard output lines. Returns null only when the privileged block
     * cleared the list after an error. With no output at all it returns a one-element array
     * holding null, which makeXml skips.
     */
    public String[] launchScript(String args)
    {        
       
        final ArrayList<String> lines=new ArrayList<String>();
        String cmd=null;
        
        
        try
        {
            Semaphore st=new Semaphore(1);
             // The jsystemquery.profiler property overrides the command; it is split on
             // whitespace, so "tool -a b" runs tool with the arguments -a and b.
             cmd=System.getProperty("jsystemquery.profiler", "/usr/sbin/system_profiler");
             // The semaphore is left with no permits; only the privileged block's release lets the
             // acquire after doPrivileged proceed.
             st.drainPermits();
            
             final String tempcmd  =cmd; 
           // doPrivileged runs the action on this thread before returning, so the list is complete
           // by the time acquire is reached.
           AccessController.doPrivileged(new java.security.PrivilegedAction() {  
              
                public Object run() {  
                    Process p=null;
                    try
                    {
                        // stderr is discarded, so a profiler that writes much to it can't block on
                        // a full pipe.
                        p = new ProcessBuilder(tempcmd.trim().split("\\s+")).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        // The first line is added unconditionally, even when it is blank or is
                        // null at end of stream; the loop filters only later lines.
                        String line = reader.readLine();
                       lines.add(line);
                    
                      // Reads to end of stream; later lines that are empty or all whitespace are
                      // skipped.
                      while(line != null)
                    {
                        
                        line = reader.readLine();
                        
                        if(line!=null&&line.trim().length()>0) 
                            lines.add(line);
                        
                    }
                      // Waits for exit only after stdout has been read to the end, so the child
                      // can't stall on a full output pipe while this thread waits.
                      p.waitFor();    
                      
                    }
                    catch(final OutOfMemoryError e)
                    {
                         e.printStackTrace();
                        java.lang.System.out.println("Caught exception in privileged block, Exception:"+e.toString());                            
                        // A failed run returns no lines, so launchScript returns null.
                        lines.clear();
                    }
                    catch(final Exception e)
                    {
                        e.printStackTrace();
                       java.lang.System.out.println("Caught exception in privileged block, Exception:"+e.toString());
                       lines.clear();
                    }
                    catch(final Throwable e){
                        e.printStackTrace();
                       java.lang.System.out.println("Caught exception in privileged block, Exception:"+e.toString());
                       lines.clear();
                    }
                       // Runs even after an error, so acquire below never waits forever. destroy
                       // closes the process streams and stops a profiler whose output was not read
                       // to the end.
                       if(p!=null) p.destroy();
                       st.release();
                    return null;  
                }  
            });     
            // Succeeds at once because the block released a permit before doPrivileged returned;
            // the second release puts the permit back.
            st.acquire();
               st.release();
            // The task shows "Error" for null.
            if(lines.isEmpty()) return null;
            
        }
        catch(Exception e)
        {
            // An exception here, such as an interrupted acquire, falls through and returns
            // whatever lines were collected.
            e.printStackTrace();
        }
        
       String [] s= new String[lines.size()];
       return lines.toArray(s);
    }
    
    // Builds a DOM tree from the profiler output; the indentation of each line decides its nesting
    private Document makeXml(String lines[]) throws Exception
    { 
          // lastnode is the parent under which the newest element was placed and currentnode is
          // that newest element; each node's "pos" user data holds its indent level.
          Node lastnode=null,currentnode=null;
    // parens matches a parenthesised group with no colon or closing parenthesis inside, such as
    // "(system)"; badchars matches any character other than ASCII letters, digits, underscore and
    // hyphen.
    Pattern parens=Pattern.compile("\\([^:\\)]+\\)");
    Pattern badchars=Pattern.compile("[^\\w_\\-]");
    // Replaces a leading non-letter so the result is a legal element name, e.g. "_id" becomes
    // "aid".
    Pattern leadingnonletter=Pattern.compile("^[^a-zA-Z]");
            
            
        Document dom;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db =null;
        db = dbf.newDocumentBuilder();
        dom=db.newDocument();
                     
                 lastnode=dom;
             
                 currentnode=dom.createElement("root");  
              
                 lastnode=dom.appendChild(currentnode);
                 int currentlevel=-1;
                 
                 // The root's position of -1 is below any line's level, so every upward walk stops
                 // at the root at the latest.
                 lastnode.setUserData("pos", new Integer(-1),null);
                 int prev=-1;
         
         for(String line:lines)
         {
             if(line!=null)
             {
             String trimmed=line.trim();
             // Lines shorter than two characters after trimming add nothing.
             if(trimmed.length()>=2)
             {
          {
                // Splits at the first colon only, so "  Boot Time: 10:15" gives the key "  Boot
                // Time" and the value " 10:15".
                String[] vs= line.split(":",2);
                if(vs.length>=1)
                {
                    // level is all the whitespace trim removes from the key, normally its indent:
                    // "    Model Name" gives 4, and spaces before the colon also count.
                    int level=vs[0].length()-vs[0].trim().length();
                            
                    String v1=vs[0].trim();
                    // Only the first group is found, but replace removes every copy of that exact
                    // text: "Serial Number (system)" becomes "Serial Number", then "Serial_Number"
                    // after badchars.
                    Matcher m = parens.matcher(v1);
                      if (m.find()) 
                        v1=v1.replace(m.group(), "").trim();
                      v1=badchars.matcher(v1).replaceAll("_");
                      v1=leadingnonletter.matcher(v1).replaceAll("a");
                    // Keys that reduce to nothing, such as "(x)", add no element.
                    if(v1.length()!=0)
                  {
                        Node element= dom.createElement(v1);
                        
                         if(vs.length>1)
                        {
                            if(vs[1].trim().length()>0)
                            {
                                Node txt=dom.createTextNode("txt");
                                  // The stored text already holds the entities, and xpathtest
                                  // writes text() results into the HTML unchanged.
                                  txt.setNodeValue(vs[1].trim().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
                                element.appendChild(txt);
                            }
                        }
                            
                         // "line" keeps the raw line for search entries with a line attribute; it
                         // exists only on this in-memory Document.
                         element.setUserData("line", line,null);      
                         
                        
                         element.setUserData("pos", new Integer(level),null);
                         prev=(Integer)lastnode.getUserData("pos");
                         currentlevel=(Integer)currentnode.getUserData("pos");
                         // Example: "Hardware:" (0), "    Overview:" (4), "      Model: X" (6), "
                         // Memory: 8" (4). Hardware goes under the root, Overview under Hardware
                         // and Model under Overview. For Memory, prev is 4 (Overview) and
                         // currentlevel is 6, so the level==prev case moves up to Hardware and
                         // appends Memory there.
                         if(level>currentlevel)
                         {
                         // Deeper than the newest element, so the new element becomes its child.
                         lastnode=currentnode;
                         currentnode=lastnode.appendChild(element);
                         }
                         else  if(level==currentlevel)
                         {
                            // Same level as the newest element, so the new element becomes its
                            // sibling under the same parent.
                            currentnode=lastnode.appendChild(element);
                         }
                         else if(level<prev)
                         {
                             // Shallower than the parent: climbs ancestors until one has a lower
                             // position, then appends there.
                             while(true)
                             {
                           lastnode=lastnode.getParentNode();
                            prev=(Integer)lastnode.getUserData("pos");                   
                           if(level>prev)  break;
                             }
                           
                            currentnode=lastnode.appendChild(element);
                         }
                           else if(level==prev)
                         {
                            // Same level as the parent, so the new element becomes the parent's
                            // sibling.
                            lastnode=lastnode.getParentNode();                            
                            currentnode=lastnode.appendChild(element);
                         }
                           else if (level<currentlevel)
                           {
                                // Between the parent's level and the newest element's level, so
                                // the new element is placed beside the newest element.
                                currentnode=lastnode.appendChild(element);
                           }
                           
                         currentlevel=(Integer)currentnode.getUserData("pos");
                                               
                         
                    }
                }
            }
             }
         }
         }
        return dom;
    }
    public String getxpath(Node n)
    {
        String str="";
        StringBuilder sb=new StringBuilder();
        String name;
        do{
        name=n.getNodeName();
        
        NamedNodeMap nm=n.getAttributes();
        if(nm!=null&&nm.getNamedItem("name")!=null)
        {
             if(nm.getNamedItem("multi")==null&&nm.getNamedItem("single")==null)               
                 sb.insert(0,"/*[1]");              
             else
                   sb.insert(0,"/*");
        }
        else
              if(nm!=null&&nm.getNamedItem("skip")!=null)
              {
                 
              }
              else
              sb.insert(0, "/"+name);
        
        n=n.getParentNode();
        }while( n!=null&&n.getNodeName()!="#document");
        return sb.toString();
    }  
   /**
    * Fetches the search definition named by jsystemquery.search. For each of its elements that has
    * a val attribute, in document order, it reads matching values from domi and places them in
    * display tables. Returns the HTML of the main table.
    */
   public String xpathtest(Document domi,String lines[]) throws Exception
    {
         URL            url;
        URLConnection  urlConn;
        DataInputStream dis;
        
        url                = new URL(System.getProperty("jsystemquery.search", "http://www.appserver.example/app/search.xml"));
        urlConn            = url.openConnection();
        urlConn.setDoInput(true);
        // Caching is off, so each run fetches the current definition.
        urlConn.setUseCaches(false);
        dis = new DataInputStream( urlConn.getInputStream() );
        
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // the search definition comes from the network, so external entities and DTDs are not loaded
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder db =null;
        
        db = dbf.newDocumentBuilder();
        // Holds tables keyed by table name and rows keyed by tableName_rowId, so entries that
        // share a table or rid attribute land in the same table or row.
        LinkedHashMap<String,disp> disps=new LinkedHashMap<String,disp>();
        
        Document dom;
        dom=db.parse(dis);       
        // Each result table is nested in this one as a single colspan=2 cell in a row of its own.
        table dtable= new table("main","border='1'");
        XPathFactory factory;
        XPath path;
        NodeList n;
        factory = XPathFactory.newInstance();
        path = factory.newXPath();        
        
         // Only the presence of val selects an entry; its value is not used.
         n = (NodeList)path.evaluate("//*[@val]",dom, XPathConstants.NODESET);
         // Entries without an id attribute get 1, 2, 3 and so on, in order.
         int id=1;
        for(int i=0;i<n.getLength();i++)
        {
             
            table curtable=dtable;
            Node headnode;
            Node n2=n.item(i);
            String val=null;
            String xpath=getxpath(n2);
            NamedNodeMap nm=n2.getAttributes();
            
            row row1=null;
            
            String rw="";
            String vlattr="";
            String hdattr="";
            String hd="";
            String rid="";
            String cid="";
            String tbl="";
            
            if(nm!=null){
            if(nm.getNamedItem("id")!=null)
                cid=nm.getNamedItem("id").getNodeValue();
             if(nm.getNamedItem("label")!=null)
                hd=nm.getNamedItem("label").getNodeValue();
            
            
           
            if(nm.getNamedItem("table")!=null)
            {
                 tbl=nm.getNamedItem("table").getNodeValue();
                 if(nm.getNamedItem("row")!=null)
                       rw=nm.getNamedItem("row").getNodeValue();
                 if(nm.getNamedItem("rid")!=null)
                        rid=nm.getNamedItem("rid").getNodeValue();
            }
            // Attribute strings such as labelattr go into tags verbatim; each defaults to
            // align='left'.
            hdattr=nm.getNamedItem("labelattr")!=null?nm.getNamedItem("labelattr").getNodeValue():"align='left'";
            vlattr=nm.getNamedItem("attr")!=null?nm.getNamedItem("attr").getNodeValue():"align='left'";
             String rwheadattr=nm.getNamedItem("rowheadattr")!=null?nm.getNamedItem("rowheadattr").getNodeValue():"align='left'";
             
             if(cid.length()==0)
                        cid=Integer.toString(id++);
            
            if(tbl.length()>0)
            {
             if(disps.containsKey(tbl))
             {
                 
                 curtable=(table)disps.get(tbl);
                 
             }
             else
             {
                 // The element that declares head="1" for this table supplies the table's
                 // attributes and an optional caption row of one th cell; random ids keep that row
                 // apart from all others.
                 headnode=(Node)path.evaluate("//*[@table=\""+tbl+"\" and @head=\"1\"]",dom, XPathConstants.NODE);
                  
                 NamedNodeMap nmt=headnode.getAttributes();
                 String htmt=nmt.getNamedItem("label")!=null?nmt.getNamedItem("label").getNodeValue():null;
                 String attmt=nmt.getNamedItem("attr")!=null?nmt.getNamedItem("attr").getNodeValue():"align='left'";                
                 curtable=new table(tbl,attmt);
                
                 if(htmt!=null)
                 {     
                     attmt=nmt.getNamedItem("labelattr")!=null?nmt.getNamedItem("labelattr").getNodeValue():"align='left'";
                     
                    curtable.addCell("r_"+Math.random(),"c_"+Math.random(), htmt,attmt, true);
                 }
                 disps.put(tbl,curtable);
                 // Runs only when the table is first created, so it sits in the main table at the
                 // position of its first entry.
                 dtable.addDisp("row_"+tbl, tbl,curtable,"colspan='2'",false);
             }
             if(rw.length()>0)
             {
             }
            }
            else
            {
                // Without a table attribute, each entry gets a fresh table under a random name, so
                // it shares neither a table nor a row with any other entry.
                tbl=UUID.randomUUID().toString();
                String tblattr=nm.getNamedItem("tblattr")!=null?nm.getNamedItem("tblattr").getNodeValue():"align='left'";             
                curtable=new table(tbl,tblattr);
                disps.put(tbl,curtable);
                dtable.addDisp("row_"+tbl, tbl,curtable,"colspan='2'",false);
            }
            
            
            // A line attribute makes the entry show raw profiler lines instead of element text.
            Node nln=nm.getNamedItem("line");
            
            // add sums sizes over every node the path matches: the texts "8 GB" and "512 MB" give
            // 8*1024 + 512 = 8704.0. Nodes whose first child is not text are skipped, and no match
            // gives "0.0".
            if(nm!=null&&nm.getNamedItem("add")!=null)
            {
                NodeList addn = (NodeList)path.evaluate(xpath,domi, XPathConstants.NODESET);
                float vl=0;
                for(int ni=0;ni<addn.getLength();ni++)
                {
                    Node nodi=addn.item(ni);
                    if(nodi.getFirstChild()!=null)
                        if(nodi.getFirstChild().getNodeType()==org.w3c.dom.Node.TEXT_NODE)
                        {
                             String val1=nodi.getFirstChild().getNodeValue(); 
                             vl+=addval(val1);
                        }
                }
                val=Float.toString(vl);
                if(val!=null)
                 {
                        // The default row id is row_ plus the entry id.
                        if(rid.length()==0)
                            rid="row_"+cid;
                        
                        if(disps.containsKey(tbl+"_"+rid))
                        {
                            row1=(row)disps.get(tbl+"_"+rid);
                        }
                        else
                        {
                            row1=new row(rid,"");
                            disps.put(tbl+"_"+rid, row1);
                            curtable.addRow(rid, row1);
                        }
                        // With a label the row gets a th and a td; without one, the sum fills a
                        // single header cell spanning two columns.
                        if(hd.length()>0)
                        {
                            row1.addth("r1_"+cid,hd,hdattr);
                            row1.addtd(cid, val,vlattr);
                        } 
                        else
                        {
                          curtable.addCell(rid,cid, val,"colspan='2'",true);
                        }
                    }
            }
            else if(nm!=null&&nm.getNamedItem("multi")!=null)
            {
                
          boolean useline=false;
          if(nln!=null) useline=true;
            
            
                // Without line, /text() collects every matching text node; with line, it collects
                // the matched elements themselves for their stored raw line.
                NodeList addn = (NodeList)path.evaluate(xpath+(useline?"":"/text()"),domi, XPathConstants.NODESET);
                row mulr=null;
                
                if(rid.length()==0)
                    rid="row_"+cid;
                      if(!disps.containsKey(tbl+"_"+rid))
                      {
                         mulr= new row(rid,"");
                         disps.put(tbl+"_"+rid, mulr);
                         curtable.addRow(rid, mulr);
                         
                      }
                      else
                      {
                           mulr=(row)disps.get(tbl+"_"+rid); 
                      }
                // The header id depends only on rid, so a second entry with the same row replaces
                // the header instead of adding another.
                if(rw.length()!=0)
                         mulr.addth("r"+rid,rw, rwheadattr);
                 
                for(int ni=0;ni<addn.getLength();ni++)
                {                   
                    // Each match becomes its own td with the id id_index, e.g. 7_0 and 7_1, side
                    // by side in one row.
                    String cid2=cid+"_"+ni;
                    Node nodi=addn.item(ni);  
                     String val1="";
                    if(!useline)
                    val1=nodi.getNodeValue();
                    else
                    {
                        val1=(String)nodi.getUserData("line");
                        if(val1==null)
                        val1="";
                        // Raw lines are escaped here, because makeXml escaped only the values in
                        // text nodes.
                        val1=val1.trim().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
                     
                    }
                    
                     if(mulr!=null)
                     {
                         
                        mulr.addtd(cid2,val1,vlattr);
                      
                     }
                		    
                  }
            }
            else
            {
            // Appends [1] to the last step. STRING evaluation then takes the first match in
            // document order, or "" when nothing matches.
            xpath=xpath+"[1]";
            if(nln!=null)
                val=getLineVal(n2,xpath,domi,path);
            else
            val=(String)path.evaluate(xpath+"/text()",domi, XPathConstants.STRING);
            
            
            {
                if(val!=null)
                {
                        if(rid.length()==0)
                            rid="row_"+cid;
                        if(disps.containsKey(tbl+"_"+rid))
                        {
                            row1=(row)disps.get(tbl+"_"+rid);
                        }
                        else
                        {
                            row1=new row(rid,"");
                            disps.put(tbl+"_"+rid, row1);
                            curtable.addRow(rid, row1);
                        }
                        // Unlike the add branch, a single value without a label adds no cell,
                        // leaving only its row.
                        if(hd.length()>0)
                        {
                            row1.addth("r1_"+cid,hd,hdattr);
                            row1.addtd(cid, val,vlattr);
                        }   
                }
            }
            
        }}}//if nm
        
        
        // Nothing is written before this point; display recurses through tables, rows and cells.
        java.io.StringWriter sw=new StringWriter(); 
         dtable.display(sw);
        
        return sw.toString();
    }
    /**
     * Returns the trimmed raw line of the first node matching xpath. When nothing matches, or the
     * node has no stored line, it returns the xpath text itself, which then shows in the cell.
     */
    String getLineVal(Node n,String xpath,Document domi,XPath path) throws Exception
    {       
        String val=null;
        Node lnode= (Node)path.evaluate(xpath,domi,XPathConstants.NODE);
        if(lnode==null) return xpath;
        String line=(String)lnode.getUserData("line");
        if(line!=null&&line.length()>0)
        {
            val=line.trim();
        }
        else 
            val=xpath;
        return val;
       
    }
    /**
     * Base of the display tree; its own display writes nothing.
     */
    class disp
    {
       public void display(Writer w) throws IOException {};
    }
   /**
    * Holds either a string or a nested disp, wrapped in an optional tag; html holds the tag name
    * plus its attributes, e.g. "td align='left'".
    */
   class cell extends disp
   {
       String val;
       String html;
       disp d;

        cell(String v,String h)
        {
            val=v;
            html=h;
            d=null;
        }
        cell(disp dx,String h)
        {
            d=dx;
            html=h;
           val="";
        }
        cell(disp dx)
        {
            
            d=dx;
            html="";
           val="";
        }
        cell(String v)
        {
            val=v;
            html="";
            d=null;
        }
        public void display(Writer w) throws IOException
        {
            // With an empty html, the content is written bare with no tag.
            if(!html.equals(""))
            {     
              w.write("<"+html+">");
              if(d!=null)
               d.display(w);

              else w.write(val);
              // The closing tag drops everything from the first whitespace on: "td align='left'"
              // gives "td".
              html=html.replaceAll("\\s+[^>]+","");
              w.write("</"+html+">");

            }
            else
            {
                if(d!=null)
               d.display(w);

              else w.write(val);
            }
            
        }
   }
    /**
     * A tr whose cells keep insertion order; putting an id that already exists replaces that cell
     * but keeps its original position.
     */
    class row extends disp
   {   
       /**
        * c grows on every add call, not just for empty ids; an empty id becomes the current count,
        * e.g. "3" on the third add.
        */
       int c;
       LinkedHashMap<String,disp> cells=new LinkedHashMap<String,disp>();
       String attr;
       String id;
       row(String Id,String att)
       {
           attr=att;
           id=Id;
           c=1;
       }
         
       void addth(String id,String v,String attr)
       {
           String h;
           if(attr.length()>0) h="th "+attr+"";
           else h="th";
           disp cs=new cell(v,h);
           if(id.length()==0) id=Integer.toString(c); c++;
           if(cells.containsKey(id))
           {}
           cells.put(id,cs);
       }
        void addtd(String id,String v,String attr)
       {
           String h;
           if(attr.length()>0) h="td "+attr+"";
           else h="td";
          disp cs=new cell(v,h);
           if(id.length()==0) id=Integer.toString(c);c++;
           if(cells.containsKey(id))
           {}
           cells.put(id,cs);
       }
       /**
        * Wraps a disp, such as a nested table, in a th or td cell.
        */
       void addcell(String id,disp d,String attr,boolean hd)
       {
           String hr=hd?"th":"td";
           String h;
           if(attr.length()>0) h=hr+" "+attr+"";
           else h=hr;
           if(id.length()==0) id=Integer.toString(c);c++;
          disp cd=new cell(d,h);
          cells.put(id,cd);
       }
           @Override
       public void display(Writer w) throws IOException
       {
            String tr=(attr.length()>0)?"<tr "+attr+">":"<tr>";
           w.write(tr);
         for(disp cell:cells.values())
         {
             cell.display(w);
         }
         w.write("</tr>");
       }
   }
    /**
     * A table of rows, keyed by row id and written in insertion order.
     */
    class table extends disp
   {
        int c;
        LinkedHashMap<String,row> rows;
        String attr;
        String id;
        table(String Id,String Attr)
        {
            id=Id;
            attr=Attr;           
            rows=new LinkedHashMap<String,row>();
        }
        /**
         * Replaces any row already stored under key, keeping its position.
         */
        public void addRow(String key,row r)
        {
            rows.put(key,r);
        }
        /**
         * Finds or creates the row, then adds a th when h is true and a td otherwise; a null or
         * empty cellId gets a random id, so the new cell never replaces another.
         */
        public void addCell(String rowID,String cellId,String val,String attr,boolean h)
        {
            row r;
            if(rows.containsKey(rowID))
            {
                r=rows.get(rowID);
            }
            else
            {
                r=new row(rowID,"");
                rows.put(rowID,r);
            }
            if(cellId==null||cellId.length()==0)
                    cellId=UUID.randomUUID().toString();
            if(h)
                r.addth(cellId, val, attr);
            else
                r.addtd(cellId, val, attr);
        }
        /**
         * Adds a label cell and then a value cell to row rid, using a random rid when it is null
         * or empty.
         */
        public void addRow(String rid,String label,String val,String labelattr,String valattr)
        {
            if(rid==null) rid="";
            if(rid.length()==0)
            {
                rid=UUID.randomUUID().toString();
            }
            boolean h=false;
            if(labelattr==null)
            {
                h=true;
            }
            addCell(rid, "", label, labelattr, h);
            addCell(rid, "" , val, valattr, false);
           
        }
         /**
          * Same as the string overload, except the value cell wraps a disp.
          */
         public void addRow(String rid,String label,disp val,String labelattr,String valattr)
        {
            if(rid==null) rid="";
            if(rid.length()==0)
            {
                rid=UUID.randomUUID().toString();
            }
            boolean h=false;
            if(labelattr==null)
            {
                h=true;
            }
            addCell(rid, "", label, labelattr, h);
            addDisp(rid, "" , val, valattr, false);
           
        }
        /**
         * Finds or creates the row and adds val as a nested cell; an empty cellId is replaced in
         * addcell by the row's counter.
         */
        public void addDisp(String rowID,String cellId,disp val,String attr,boolean h)
        {
            row r;
            if(rows.containsKey(rowID))
            {
                r=rows.get(rowID);
            }
            else
            {
                r=new row(rowID,"");
                rows.put(rowID,r);
            }
            
            r.addcell(cellId, val, attr, h);
        }
           @Override
       public void display(Writer w) throws IOException
       {
            w.write("<table");
            if(attr.length()>0) w.write(" "+attr);
            w.write(">");
         for(disp cell:rows.values())
         {
             cell.display(w);
         }
         w.write("</table>");
       }
            
   }
   // Converts a size value to megabytes, scaling GB and TB values
   float addval(String s)
   {
       int mul=1;
       if(s.toLowerCase().contains("gb")) mul=1024;
       else if(s.toLowerCase().contains("tb")) mul=1024*1024;
       // Cuts from the first uppercase G, M or T: "1.5 TB" becomes "1.5 ", and parseFloat ignores
       // the trailing space, giving 1.5*1048576. Other unit text, such as "512 KB" or a lowercase
       // "gb", stays in and makes parseFloat throw NumberFormatException, which ends xpathtest.
       s=s.replaceAll("[GMT].*","");
        float f=Float.parseFloat(s);       
       return f*mul;
   }
    class Task extends SwingWorker<String, Object> {
        @Override
        protected String doInBackground() throws Exception{
            String str="Error";
            try{
            String[] l=launchScript("");
          if(l==null) { return "Error";}  
            Document dom=makeXml(l); 
            str=xpathtest(dom,l);  
            if(str==null)
            {
                 return "Error";
            }
            return str;
            }
            catch (Exception ex){
                java.io.StringWriter sw=new java.io.StringWriter();                
                ex.printStackTrace(new PrintWriter(sw));
                str=sw.toString();
                return str;
            }
        }
         @Override
         protected void done(){
             String str;
            try {
                str = get();
                if(str==null) str="nulstr";
                jEditorPane1.setText(str);
            
            } catch (Exception er){
                System.out.println("error in setting");
                er.printStackTrace();
            }
            finally{
                 jButton1.setEnabled(true);
             jProgressBar1.setVisible(false);
            }
            
         }
    }
    
    /**
     * Places a top panel holding Run and the progress bar above a read-only HTML editor pane
     * inside a scroll pane; the numbers are GroupLayout pixel gaps and sizes.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        jButton1 = new JButton();
        jProgressBar1 = new javax.swing.JProgressBar();
        jScrollPane1 = new JScrollPane();
        jEditorPane1 = new JEditorPane();

        jPanel1.setPreferredSize(new java.awt.Dimension(400, 50));

        jButton1.setText("Run");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jProgressBar1.setFocusable(false);
        jProgressBar1.setIndeterminate(true);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jButton1, GroupLayout.PREFERRED_SIZE, 61, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(327, Short.MAX_VALUE))
            .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                .add(jPanel1Layout.createSequentialGroup()
                    .add(126, 126, 126)
                    .add(jProgressBar1, GroupLayout.PREFERRED_SIZE, 216, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(58, Short.MAX_VALUE)))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jButton1)
                .addContainerGap())
            .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                .add(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .add(jProgressBar1, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
        );

        getContentPane().add(jPanel1, BorderLayout.NORTH);

        jScrollPane1.setPreferredSize(new java.awt.Dimension(450, 600));

        // text/html makes setText render the tables that xpathtest builds.
        jEditorPane1.setContentType("text/html");
        jEditorPane1.setEditable(false);
        jEditorPane1.setPreferredSize(new java.awt.Dimension(450, 600));
        jScrollPane1.setViewportView(jEditorPane1);

        getContentPane().add(jScrollPane1, BorderLayout.CENTER);
    }

    /**
     * Run stays disabled until done, so only one Task runs at a time; a SwingWorker executes only
     * once, so each click creates a new one.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        jProgressBar1.setIndeterminate(true);
        jProgressBar1.setEnabled(true);
        jProgressBar1.setVisible(true); 
        jButton1.setEnabled(false);
        Task t=new Task();
        t.execute();
    }
}
