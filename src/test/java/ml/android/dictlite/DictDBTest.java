package ml.android.dictlite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DictDBTest {
	private final DictDB dic = new DictDB();

	@Test
	public void explainHasSensesThenAllUseThenCompParts() {
		String explain = "!buk\u0002書\u0001\"buk\u0002預訂\u0001~bu\u0002?"
				+ "\u0003片語\u0002book in 登記\u0002例句\u0002a book 一本書\u0004術語\u0002電子書";
		assertEquals("book\n<n>\u3000[buk]\n書\n<v>\u3000[buk]\n預訂\n<..>\u3000[bu]\n?\n"
				+ "<萬用字典,片語>\nbook in 登記\n<萬用字典,例句>\na book 一本書\n<電腦字典,術語>\n電子書",
				dic.getExplainText("book", explain).toString());
	}

	@Test
	public void compBeforeAllUseLeavesAllAsSenses() {
		assertEquals("x\n<n>\u3000[a]\nb\u0004c\u0003d\n",
				dic.getExplainText("x", "!a\u0002b\u0004c\u0003d").toString());
	}
}
