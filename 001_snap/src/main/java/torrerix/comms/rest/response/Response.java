package torrerix.comms.rest.response;

import java.io.Serializable;

/**
 * A root class for all responses from the server.
 * 
 * <p>This can be overridden with sub classes to carry specific object
 * types over the wire.</p>
 */
public class Response implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Whether the response reports no issue.
   */
  public boolean ok = true;

  /**
   * Indicates the sort of issue being reported.
   */
  public Issue issue = Issue.None;
  
  /**
   * To support Serializables.
   */
  protected Response(){}
  
  /**
   * Creates the response for this issue.
   * @param issue the issue to report
   */
  public Response(Issue issue){
    this.issue = issue;
    // ok is true only for Issue.None, so any other issue reports failure.
    this.ok = (issue == Issue.None);
  }
  
  /**
   * @return the ok
   */
  public boolean isOk() {
    return ok;
  }

  /**
   * @param ok
   *          the ok to set
   */
  public void setOk(boolean ok) {
    // The setters are independent, so setOk or setIssue alone can leave ok and issue disagreeing.
    this.ok = ok;
  }

  /**
   * @return the issue
   */
  public Issue getIssue() {
    return issue;
  }

  /**
   * @param issue the issue to set
   */
  public void setIssue(Issue issue) {
    this.issue = issue;
  }
  
}
