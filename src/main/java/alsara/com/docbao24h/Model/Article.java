/*
 * Plain mutable holder for one article's text fields, with no methods or validation.
 */
package alsara.com.docbao24h.Model;

public class Article {
    public String id;
    public String title;
    public String content;
    public String nextpage;
    public String thumb;
    public String summary;
    public String source;
}
