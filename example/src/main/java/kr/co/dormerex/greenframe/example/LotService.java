/*
 * Carries out one lot move on a JDOM message. It reads the lot name from body/lotname and builds a
 * LotMove row keyed by that name and a fresh event time key. It fills in the reply to a Rendezvous
 * request for the lot, inserts the row, counts the lot's rows, and writes a return code and
 * message into the document. LotMoveKey and LotMove are the plain beans the DAO maps to the table.
 */
package kr.co.dormerex.greenframe.example;

import kr.co.dormerex.greenframe.esb.IRequester;
import kr.co.dormerex.greenframe.orm.info.DataInfo;
import kr.co.dormerex.greenframe.orm.info.KeyInfo;
import kr.co.dormerex.greenframe.orm.service.CommonServiceDAO;
import kr.co.dormerex.greenframe.util.time.TimeStampUtil;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The bean the LotMove flow calls: asks for the lot's check over Rendezvous (rvRequester), records the move in
 * table LotMove through the DAO (in the transaction the BPEL run holds) and writes the outcome into the message's
 * return element.
 */
public class LotService {
	/** Key columns of table LotMove. */
	public static class LotMoveKey implements KeyInfo {
		private String lotName;
		private String timeKey;

		public String getLotName() {
			return lotName;
		}

		public void setLotName(String lotName) {
			this.lotName = lotName;
		}

		public String getTimeKey() {
			return timeKey;
		}

		public void setTimeKey(String timeKey) {
			this.timeKey = timeKey;
		}
	}

	/** A row of table LotMove: its key and the check's reply. */
	public static class LotMove implements DataInfo<LotMoveKey> {
		private LotMoveKey key;
		private String rvReply;

		public LotMoveKey getKey() {
			return key;
		}

		public void setKey(LotMoveKey key) {
			this.key = key;
		}

		public String getRvReply() {
			return rvReply;
		}

		public void setRvReply(String rvReply) {
			this.rvReply = rvReply;
		}
	}

	private CommonServiceDAO<LotMoveKey, LotMove> lotMoveDAO;
	private IRequester rvRequester;

	public void setLotMoveDAO(CommonServiceDAO<LotMoveKey, LotMove> lotMoveDAO) {
		this.lotMoveDAO = lotMoveDAO;
	}

	public void setRvRequester(IRequester rvRequester) {
		this.rvRequester = rvRequester;
	}

	public void move(Document doc) {
		Element body = doc.getRootElement().getChild("body");
		// Without a body the name is "". With a body but no lotname element, JDOM's
		// getChildTextTrim gives null, and that null is used in the key.
		String lotName = body == null ? "" : body.getChildTextTrim("lotname");
		LotMove move = new LotMove();
		move.setKey(new LotMoveKey());
		move.getKey().setLotName(lotName);
		// Keys from getCurrentEventTimeKey differ even within one millisecond, so two moves of one
		// lot do not share a key.
		move.getKey().setTimeKey(TimeStampUtil.getCurrentEventTimeKey());
		// The reply must be a String, or the cast throws before anything is inserted.
		move.setRvReply((String) rvRequester.sendRequest(lotName));
		lotMoveDAO.insert(move);
		// Counted after the insert, so the first move of a lot gives 1.
		int moves = lotMoveDAO.select("lotName = ?", new Object[] { lotName }, LotMove.class).size();

		Element ret = doc.getRootElement().getChild("return");
		// A document without a return element gets one appended to its root.
		if (ret == null) {
			ret = new Element("return");
			doc.getRootElement().addContent(ret);
		}
		// Old content is removed so that a document run twice carries only the latest result.
		ret.removeContent();
		ret.addContent(new Element("returncode").setText("0"));
		// For example, "LOT1 moved, move 2, " followed by the RV reply text.
		ret.addContent(new Element("returnmessage").setText(lotName + " moved, move " + moves + ", " + move.getRvReply()));
	}
}
