/*
 * Checked exception whose e field holds either the exception itself or a wrapped cause;
 * printStackTrace prints that cause's trace after its own only when they differ.
 */
package beldetia.marvin.modules;

public class AutoMapperException extends Exception{
  private Throwable e = null;

  public AutoMapperException(){
    super();
    e = this;
  }

  public AutoMapperException(String msg){
    super(msg);
    e = this;
  }

  /**
   * The message is taken from the wrapped cause.
   */
  public AutoMapperException(Throwable e){
    super(e.getMessage());
    this.e = e;
  }

  public AutoMapperException(String msg, Throwable e){
    super(msg);
    this.e = e;
  }

  public Throwable getThrowable(){
    return e;
  }

  @Override
  public void printStackTrace(){
    super.printStackTrace();
    if(e != this){
      System.err.println("Caused by:");
      e.printStackTrace();
    }
  }
}
