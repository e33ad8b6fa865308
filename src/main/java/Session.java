/*
 * Decides from application properties whether a notice is shown, and drives its three message
 * forms. The constructor reads the url, timeout and play limit, counts this launch in the "pc"
 * record and starts at stage 1 once plays pass the limit. update builds the forms lazily, shows
 * forms[stage] and maps the chosen soft key to finishing, opening the url or closing the
 * application, while handleCommand switches stages from outside.
 */
import javax.microedition.lcdui.Image;

public final class Session implements Runnable {
  Form form;
  private Form[] forms;
  private String url;
  int stage = 0;
  int counter;
  int timeoutMs;
  boolean finished;
  private int plays;
  private int limit;
  private boolean linked;
  boolean hasUrl;
  boolean closed;

   public Session() {
    url = Navigator.getProperty(10);
    hasUrl = url != null;
    // A missing url leaves linked true but hasUrl false; handleCommand, update and getUrl return
    // early in that case.
    linked = !"nolink".equals(url);
    String timeoutStr;
    if ((timeoutStr = Navigator.getProperty(11)) != null)
      timeoutMs = Integer.parseInt(timeoutStr) * 1000;
    String limitStr;
    if ((limitStr = Navigator.getProperty(12)) != null) {
      limit = Integer.parseInt(limitStr);
      if (limit != 0) {
        // play counter kept in the "pc" record
        byte[] bytes;
        if ((bytes = Navigator.loadRecord("pc")) != null)
          plays = bytes[0];
        else
          bytes = new byte[1];
        plays++;
        // The count lives in one byte, so past 127 it reads back negative on the next launch.
        bytes[0]  = (byte)plays;
        Navigator.saveRecord("pc", bytes, 1);
        if (plays > limit)
          stage = 1;
      }
    }
   }
    
  public final boolean handleCommand(int command) {
    if (!hasUrl) {
      return false;
    }
    if (command == 2) {
      Navigator.clearCommands();
      if (plays>limit)
        stage = 1;
      else
        stage = 0;      
      return true;
    }
    if (command == 4) {
      finished = false;
      stage = 2;
      return true;
    }
    return false;
  }

  public final int update(int key) {
    if (!hasUrl) {
      return 2;
    }
    if (closed) {
      return 0;
    }
    int result = 0;
    if (forms == null) {
      buildForms();
    }
    // A key is handled only once the stage's form is showing; the first call after a stage change
    // just activates forms[stage] and returns 0.
    if ((form != null) && (form == forms[stage])) {
      int[] state;
      // state[1] carries the soft-key command set in buildForms: 1 and 5 finish with result 4, 24
      // opens the url and closes, 6 closes.
      if ((state = form.handleKey(key)) != null)
        if (state[1] == 1) {
          finished = true;
          result = 4;
        } else if (state[1] == 24) {
          GameMidlet.openUrl(url);
          closed = true;
        } else if (state[1] == 5) {
          finished = true;
          result = 4;
        } else if (state[1] == 6) {
          closed = true;
        }
    } else {
      form = forms[stage];
      form.activate();
    } 
    // On finishing, stage, commands and form reset, and forms is dropped so the next update
    // rebuilds it from the current plays and limit.
    if (result != 0) {
      stage = 0;
      Navigator.clearCommands();
      form = null;
      forms = null;
    } 
    if (closed) {
      try {
        GameMidlet.instance.destroyApp(false);
      } catch (Exception ex) {}
    } 
    return result;
  }

  public final void run() {}

  public final void buildForms() {
    int n = 1;
    String exireTxt;
    String msgTxt;
    String text = Navigator.getText(238);
    if (limit > 0) {
     // Example: limit 5 and plays 3 put 3 into the formatted text. The appended separator is a
     // backslash followed by n, not a newline character.
     text = new StringBuffer().append(text).append("\\n").append(Navigator.format(Navigator.getText(239),  new String[]{"" + (limit-plays+1) })).toString(); 
     if (plays > limit) {
       exireTxt = Navigator.getText(240); 
     } else {
       exireTxt = Navigator.getText(241);         
     }
    } else {   
     exireTxt = Navigator.getText(241); 
    }
    String title;
    if (linked) {
      Navigator.setCommand(24, 242, null, 0);
      title = new StringBuffer().append(exireTxt).append("\\n").append(Navigator.getText(243)).toString();
      msgTxt = Navigator.getText(244);
    } else {
      msgTxt = Navigator.getText(245);
      title = new StringBuffer().append(exireTxt).append("\\n").append(msgTxt).toString();
    } 
    // Command 24 is offered only when linked; the last form offers 6 instead of 5 once plays
    // exceed limit, so every key on it then closes the application.
    forms = new Form[3];
    String text2 = Navigator.getText(246);
    Form form;
    (form = forms[0] = new Form()).init(1, 2, 0);
    form.setTitle(text2, (Image)null, n);
    int n2;
    form.setCell(n2 = 1, 1, text, null, 0);

    form.softKeys[n2 = 0] = 1;
    form.layout(Navigator.screenWidth(), Navigator.screenHeight());
    (form = forms[1] = new Form()).init(1, 2, 0);
    form.setTitle(text2, (Image)null, n);
    form.setCell(n2 = 1, 1, title, null, 0);
   
    if (linked) {
      form.softKeys[n2 = 0] = 24;
    }
    form.softKeys[n2 = 1] = 6;
    form.layout(Navigator.screenWidth(), Navigator.screenHeight());
    (form = forms[2] = new Form()).init(1, 2, 0);
    form.setTitle(text2, (Image)null, n);
    form.setCell(n2 = 1, 1, msgTxt, null, 0);
   
    if (linked) {
      form.softKeys[n2 = 0] = 24;
    }
    if (plays > limit)  form.softKeys[n2 = 1] = 6;
    else  form.softKeys[n2 = 1] = 5;
    form.layout(Navigator.screenWidth(), Navigator.screenHeight());
  }

  /**
   * Returns text entry 45, not the url field, whenever a url property exists.
   */
  public final String getUrl() {
    if (!hasUrl) {
      return null;
    }
    return Navigator.getText(45);
  }
}
