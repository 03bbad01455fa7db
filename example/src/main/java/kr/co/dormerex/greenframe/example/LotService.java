package kr.co.dormerex.greenframe.example;

import kr.co.dormerex.greenframe.util.time.TimeStampUtil;

import org.jdom.Document;
import org.jdom.Element;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The bean the LotMove flow calls: records the move of the lot the message names (in the transaction the
 * BPEL run holds) and writes the outcome into the message's return element.
 */
public class LotService {
	private JdbcTemplate jdbcTemplate;

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public void move(Document doc) {
		Element body = doc.getRootElement().getChild("body");
		String lotName = body == null ? "" : body.getChildTextTrim("lotname");
		jdbcTemplate.update("INSERT INTO LOT_MOVE (LOT_NAME, TIME_KEY) VALUES (?, ?)", new Object[] { lotName, TimeStampUtil.getCurrentEventTimeKey() });
		int moves = jdbcTemplate.queryForInt("SELECT COUNT(*) FROM LOT_MOVE WHERE LOT_NAME = ?", new Object[] { lotName });

		Element ret = doc.getRootElement().getChild("return");
		if (ret == null) {
			ret = new Element("return");
			doc.getRootElement().addContent(ret);
		}
		ret.removeContent();
		ret.addContent(new Element("returncode").setText("0"));
		ret.addContent(new Element("returnmessage").setText(lotName + " moved, move " + moves));
	}
}
