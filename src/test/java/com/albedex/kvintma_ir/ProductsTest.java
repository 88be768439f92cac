package com.albedex.kvintma_ir;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** Job 6: products browsed and searched from main's button, a product's photo. */
public class ProductsTest extends AppTestBase {

	@Test
	public void browseSearchAndPhoto() throws Exception {
		localSql("src/test/resources/data.sql");
		click(main, R.id.btnTov);
		TovarActivity tov = next(main, TovarActivity.class);
		// by group, then name; prices from co1 (numcena 1, no price key); 104 without stock is hidden
		assertEquals("Вода 0.5 л Напитки Цена 10.00 Остаток 100;Сок яблочный 1 л Напитки Цена 30.00 Остаток 50;"
				+ "Печенье 200 г Сладости Цена 25.00 Остаток 10;Шоколад 100 г Сладости Цена 40.00 Остаток 30;",
				rows(list(tov, R.id.listView1)));

		((EditText) tov.findViewById(R.id.edSrch)).setText("ок");
		idle();
		assertEquals("Сок яблочный 1 л Напитки Цена 30.00 Остаток 50;Шоколад 100 г Сладости Цена 40.00 Остаток 30;",
				rows(list(tov, R.id.listView1)));

		tap(list(tov, R.id.listView1), 0);
		FotoActivity foto = next(tov, FotoActivity.class);
		assertEquals("Сок яблочный", text(foto, R.id.tTov));
		BitmapDrawable photo = (BitmapDrawable) ((ImageView) foto.findViewById(R.id.imageView1)).getDrawable();
		assertEquals(4, photo.getBitmap().getWidth());
	}

	@Test
	public void productsWithoutStockShownWhenSetToNullTov() throws Exception {
		localSql("src/test/resources/data.sql");
		setting("flnulltov", "1");
		main.OpenDB(1);
		click(main, R.id.btnTov);
		TovarActivity tov = next(main, TovarActivity.class);
		ListView lv = list(tov, R.id.listView1);
		assertEquals(5, lv.getCount());
		assertEquals("Конфеты 1 кг Сладости Цена 120.00 Остаток 0;", rows(lv).split(";", 4)[2] + ";");
	}

	private static String rows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			for (int id : new int[] {R.id.lbTovNT, R.id.lbTovFN, R.id.lbTovGrp1Text, R.id.lbTovlbCena, R.id.lbTovlbOst})
				sb.append(((TextView) lv.getChildAt(i).findViewById(id)).getText()).append(id == R.id.lbTovlbOst ? ";" : " ");
		}
		return sb.toString();
	}
}
