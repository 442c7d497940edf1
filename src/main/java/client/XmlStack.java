package client;

import java.util.Stack;

/**
 * A quick and dirty Stack class to simplify generating valid XML
 * without having to keep track of too much state.
 */
class XmlStack extends Stack{
  /**
   * Returns the item so a push can be used inline.
   */
  String pushStr(String item) {
    push(item);
    return (item);
  }
  
  /**
   * The cast assumes only strings were pushed.
   */
  String popStr() {
    return (String)pop();
  }

  String spaces() {
	String s = "";

	for (int n = 0 ; n < size() ; n++) {
		s += "";
	}
	return s;
	}
}
