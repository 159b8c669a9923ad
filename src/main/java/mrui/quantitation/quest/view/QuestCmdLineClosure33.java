package mrui.quantitation.quest.view;

import mrui.utils.InputReader;

/**
 * Callback for "nbIteration" that passes the integer read to quest.setNbIteration.
 */
class QuestCmdLineClosure33 extends InputReader.CallbackInteger {
  final QuestCmdLine owner;
  final Quest quest;
  QuestCmdLineClosure33(QuestCmdLine owner,int val,Quest quest) {
    super(val);
    this.owner=owner;
    this.quest=quest;
  }
  public boolean callback(String line) {
    quest.setNbIteration(intValues[0]);
    return true;
  }
}
