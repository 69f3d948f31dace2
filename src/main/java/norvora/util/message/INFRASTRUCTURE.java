/*
 * Fixed English message texts, each stored with its constant and read through getMessageText, as
 * AppException does.
 */
package norvora.util.message;

/**
 * The infrastructure message catalogue.
 */
public enum INFRASTRUCTURE {

  ID_ERR_UNREADABLE_MESSAGE("The message could not be read."),

  ID_UNSUCCESSFUL_LOGIN("Login unsuccessful: the user name or password is not valid.");

  private final String messageText;

  INFRASTRUCTURE(final String messageText) {
    this.messageText = messageText;
  }

  public String getMessageText() {
    return messageText;
  }
}
