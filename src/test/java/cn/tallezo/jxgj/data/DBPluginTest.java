/*
 * Exercises DBPlugin's actions through a Cordova page opened on the home page, checking the JSON
 * strings and numbers it answers against the known rows of the sample bank. openPage builds the
 * activity before each test. call sends an action and its arguments through the shared Pages
 * helper and unwraps the answer, and list parses a string answer as a JSON array. ids, sorted and
 * counts reduce arrays to short strings for the asserts. Tests that write bookmarks, wrong
 * answers, favourites, exclusions, exams or records then read the same data back, so the order of
 * calls within a test matters.
 */
package cn.tallezo.jxgj.data;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.view.CordovaViewActivity;

import java.util.concurrent.ThreadPoolExecutor;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static cn.tallezo.jxgj.Pages.answer;
import static cn.tallezo.jxgj.Pages.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The question bank's actions, called as a page calls them, on the sample bank that ships with the app. */
@RunWith(RobolectricTestRunner.class)
public class DBPluginTest {
    /**
     * Web view of the activity built before each test; every action is sent to it.
     */
    private CordovaWebView page;

    @Before
    public void openPage() {
        // The page to load is given as the "url" extra, here as a relative path.
        Intent intent = new Intent().putExtra("url", "home/index.html");
        // setup takes the activity through create, start and resume, so the page and its plugins
        // exist before the first call.
        page = Robolectric.buildActivity(CordovaViewActivity.class, intent).setup().get().appView;
    }

    /**
     * Returns whatever value the plugin answered with, unwrapped by answer; callers compare it to
     * ints or strings, so its type follows what the plugin sent.
     */
    private Object call(String action, Object... args) throws Exception {
        return answer(cn.tallezo.jxgj.Pages.call(page, "DBPlugin", action, args));
    }

    /**
     * For actions that answer a JSON array as a string; a cast or parse failure means the action
     * answered something else.
     */
    private JSONArray list(String action, Object... args) throws Exception {
        return new JSONArray((String) call(action, args));
    }

    /**
     * Joins each question's _id with commas in array order, e.g. questions 18704, 18705 and 18706
     * give "18704,18705,18706"; an empty array gives "", which wrongAnswers relies on.
     */
    private static String ids(JSONArray questions) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < questions.length(); i++) {
            // A comma goes before every id except the first, found by the builder still being
            // empty.
            ids.append(ids.length() == 0 ? "" : ",").append(questions.getJSONObject(i).getInt("_id"));
        }
        return ids.toString();
    }

    @Test
    public void browse() throws Exception {
        // kemu1 holds six questions, 18001 to 18006; the second call's arguments (1, 1, 18002)
        // narrow the list to the single question 18003.
        assertEquals("18001,18002,18003,18004,18005,18006", ids(list("getQuestionByKemu", 0, 10, 0, "kemu1")));
        assertEquals("18003", ids(list("getQuestionByKemu", 1, 1, 18002, "kemu1")));
        assertEquals("18704,18705,18706", ids(list("getQuestionByChapterId", 0, 10, 0, 12)));
        // kemu4 holds six questions, chapter id 2 holds three, and chapter 11 starts at 18701.
        assertEquals(6, call("getQuestionCountByKemu", "kemu4"));
        assertEquals(3, call("getQuestionCountById", 2));
        assertEquals(18701, call("getFirstQuestionById", 11));
        JSONObject question = new JSONObject((String) call("getQuestionById", 18004));
        assertEquals("红灯亮时表示什么？", question.getString("question"));
        assertEquals("禁止通行", question.getString("option_b"));
        JSONArray chapters = list("getChapterByKemu", "kemu4");
        assertEquals("安全行车常识", chapters.getJSONObject(0).getString("title"));
        assertEquals(3, chapters.getJSONObject(1).getInt("count"));
        // Both chapter actions answer the same array for kemu4.
        assertEquals(chapters.toString(), list("getChapterCountByKemu", "kemu4").toString());
        // The answer pairs a position with a total: 18003 is third of the six kemu1 questions.
        assertEquals("[3,6]", call("getIndexByNoDel", 18003, "kemu1").toString());
        assertEquals(2, call("getIndexByChapter", 18005, 2));
        // The single form answers the question just before 18003, and the list form all those
        // before it, 18001 and 18002.
        assertEquals(18002, new JSONObject((String) call("getNoDelQuestionById", 18003)).getInt("_id"));
        assertEquals("18001,18002", ids(list("getNoDelQuestionListById", 18003)));
    }

    @Test
    public void bookmarks() throws Exception {
        // With no sequence record stored, the read gives 0.
        assertEquals(0, call("getSeqRecordByKemu", "kemu1"));
        call("setSeqRecordByKemu", "kemu1", 18003);
        assertEquals(18003, call("getSeqRecordByKemu", "kemu1"));
        call("setSeqRecordByKemu", "kemu1", 18004);
        // getBookmark reads the same key that setSeqRecordByKemu writes, and the later write,
        // 18004, is the one kept.
        assertEquals(18004, call("getBookmark", "kemu1"));
        call("setChapterRecord", "kemu4_chapter_11", 18702);
        call("setBookmark", "kemu4_seq", 18705);
        assertEquals(18702, call("getChapterRecord", "kemu4_chapter_11"));
        assertEquals(18705, call("getBookmark", "kemu4_seq"));
        // An id with no tag stored reads as 0.
        assertEquals(0, call("getTagById", 11));
    }

    @Test
    public void randomOrder() throws Exception {
        // kemu4 is shuffled first, so the checks below match patterns rather than exact ids.
        call("setQuestionRandom", "kemu4");
        // The pattern requires exactly six comma-joined 187xx ids, i.e. all of kemu4.
        assertTrue(ids(list("getQuestionRandom", 0, 10, "kemu4")).matches("(187\\d\\d,){5}187\\d\\d"));
        assertTrue(ids(list("getQuestionRandom", 0, 3, "kemu1")).matches("(180\\d\\d,){2}180\\d\\d"));
        // kemu4 ids are all above 18621 and kemu1 ids at most 18621, so this bound tells which
        // subject a question came from.
        assertTrue((Integer) call("getFirstRandomQuestion", "kemu4") > 18621);
        // An id of 0 gives position 1, and 18003 gives 3.
        assertEquals(1, call("getRandomQuestionIndex", 0, "kemu1"));
        assertEquals(3, call("getRandomQuestionIndex", 18003, "kemu1"));
        assertTrue(new JSONObject((String) call("getQuestionByIndex", "kemu1", 2)).getInt("_id") <= 18621);
        call("setTagRandom", "kemu1", 5);
        assertEquals(5, call("getTagRandom", "kemu1"));
        // A question id stored as the random tag reads back as 1, not as the id, while the plain
        // number 5 above read back unchanged.
        call("setTagRandom", "kemu1", 18003);
        assertEquals(1, call("getTagRandom", "kemu1"));
        call("delTagRandom", "kemu1");
        assertEquals(0, call("getTagRandom", "kemu1"));
    }

    @Test
    public void drills() throws Exception {
        // Each drill answers six questions for its subject.
        assertEquals(6, list("getQuestionMoni", "kemu1").length());
        assertEquals(6, list("getQuestionKuaisu", "kemu4").length());
        call("addYizuo", 18001);
        call("addErr", 18002);
        // Marking 18002 wrong leaves it in the undone list while done 18001 leaves it; the list is
        // sorted by id first so the compare does not depend on its order.
        assertEquals("18002,18003,18004,18005,18006", ids(sorted(list("getQuestionWeizuo", "kemu1"))));
        JSONArray status = list("getQuestionStatus", "kemu1", 1);
        // Status is 1 for done, -1 for wrong and 0 for untouched; with 1 as the second argument
        // three entries come back, with 0 all six.
        assertEquals("[{\"id\":18001,\"status\":1},{\"id\":18002,\"status\":-1},{\"id\":18003,\"status\":0}]", status.toString());
        assertEquals(6, list("getQuestionStatus", "kemu1", 0).length());
    }

    /**
     * Copies the objects into a list sorted by ascending _id; optInt gives 0 for a missing _id,
     * which would sort that entry first.
     */
    private static JSONArray sorted(JSONArray questions) throws Exception {
        java.util.List<JSONObject> all = new java.util.ArrayList<>();
        for (int i = 0; i < questions.length(); i++) {
            all.add(questions.getJSONObject(i));
        }
        // Subtracting compares correctly while the difference fits in an int, as it does for these
        // five-digit ids.
        all.sort((a, b) -> a.optInt("_id") - b.optInt("_id"));
        return new JSONArray(all);
    }

    @Test
    public void wrongAnswers() throws Exception {
        call("addErr", 18004);
        // 18004 is marked wrong twice but is counted once below.
        call("addErr", 18004);
        call("addErr", 18705);
        JSONArray kemu1 = list("getErrorCount", "kemu1");
        // Entry 0 is the all-wrong total and the later entries are the chapters in order; 18004
        // falls in the second chapter.
        assertEquals("所有做错的题", kemu1.getJSONObject(0).getString("title"));
        assertEquals(1, kemu1.getJSONObject(0).getInt("count"));
        assertEquals(0, kemu1.getJSONObject(1).getInt("count"));
        assertEquals(1, kemu1.getJSONObject(2).getInt("count"));
        assertEquals(1, list("getErrorCount", "kemu4").getJSONObject(0).getInt("count"));
        // Chapter id 0 selects every wrong question of the subject, chapter 1 has none, and
        // kemu4's chapter 12 has 18705.
        assertEquals("18004", ids(list("getErrQuestionByChapterId", 0, 10, 0, "kemu1")));
        assertEquals("", ids(list("getErrQuestionByChapterId", 0, 10, 1, "kemu1")));
        assertEquals("18705", ids(list("getErrQuestionByChapterId", 0, 10, 12, "kemu4")));
    }

    @Test
    public void favourites() throws Exception {
        call("addFavorite", 18001);
        call("addFavorite", 18005);
        // counts gives [total, chapter 1, chapter 2]: 18001 is in the first chapter and 18005 in
        // the second.
        assertEquals("[2,1,1]", counts(list("getFavoriteCount", "kemu1")));
        call("delFavorite", 18001);
        // Removing 18001 lowers both the total and its chapter.
        assertEquals("[1,0,1]", counts(list("getFavoriteCount", "kemu1")));
        call("addFavorite", 18001);
        assertEquals("18001,18005", ids(list("getFavoriteByChapterId", 0, 10, 0, "kemu1")));
        assertEquals("18005", ids(list("getFavoriteByChapterId", 0, 10, 2, "kemu1")));
        // Each row from the favourite list carries isfavorite 1.
        assertEquals(1, new JSONArray((String) call("getFavoriteByChapterId", 0, 10, 2, "kemu1")).getJSONObject(0).getInt("isfavorite"));
    }

    /** The counts of the total and of each chapter. */
    private static String counts(JSONArray chapters) throws Exception {
        JSONArray counts = new JSONArray();
        for (int i = 0; i < chapters.length(); i++) {
            // getInt throws if an entry lacks count, which fails the test.
            counts.put(chapters.getJSONObject(i).getInt("count"));
        }
        return counts.toString();
    }

    @Test
    public void excluded() throws Exception {
        // Excluding 18001 lists it as excluded, drops kemu1 to five questions and leaves nothing
        // before 18002.
        call("delQuestion", 18001);
        assertEquals(1, call("getPaichuQuestionCount", "kemu1"));
        assertEquals("18001", ids(list("getPaichuQuestion", 0, 10, "kemu1")));
        assertEquals(5, call("getQuestionCountByKemu", "kemu1"));
        assertEquals("[]", call("getNoDelQuestionListById", 18002));
        // reQuestion restores 18001, so both counts return to their starting values.
        call("reQuestion", 18001);
        assertEquals(0, call("getPaichuQuestionCount", "kemu1"));
        assertEquals(6, call("getQuestionCountByKemu", "kemu1"));
    }

    @Test
    public void exams() throws Exception {
        // The plugin's pool is read so the wait below can also require it to be idle.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ((CordovaViewActivity) page.getContext()).getThreadPool();
        // A separate helper opens the app's database so the examDetail rows can be counted
        // directly.
        SQLiteDatabase db = new DBHelper(MyApplication.getInstance()).getReadableDatabase();
        for (int score : new int[] {90, 80}) {
            // Each exam of two questions adds two detail rows, so the target is the current count
            // plus 2.
            long details = DatabaseUtils.queryNumEntries(db, "examDetail") + 2;
            // The "1,0" and "A,B" lists pair with the two ids: 18002 is stored with isok 0 and
            // result B, as checked below.
            call("setExam", "18001,18002", score, "10:00", 2, 1, "kemu1", "1,0", "A,B");
            // the exam is written on the plugin's thread pool
            idleUntil(() -> DatabaseUtils.queryNumEntries(db, "examDetail") == details && pool.getActiveCount() == 0);
        }
        JSONArray exams = list("getExamView", "kemu1");
        assertEquals(2, exams.length());
        // Exams are listed in the order they were set, so the one scoring 80 is second.
        int second = exams.getJSONObject(1).getInt("id");
        assertEquals(80, exams.getJSONObject(1).getInt("score"));
        JSONArray detail = list("getExamDetail", second);
        assertEquals("18001,18002", ids(detail));
        assertEquals(0, detail.getJSONObject(1).getInt("isok"));
        assertEquals("B", detail.getJSONObject(1).getString("result"));
        // Deleting it leaves one kemu1 exam; kemu4 never had any.
        call("deleteExam", second);
        assertEquals(1, list("getExamView", "kemu1").length());
        assertEquals(0, list("getExamView", "kemu4").length());
    }

    @Test
    public void statistics() throws Exception {
        // With nothing answered, the ratio reads 0/0 and the rate 0.00%.
        JSONObject none = new JSONObject((String) call("getRecord", "kemu4"));
        assertEquals("0.00%", none.getString("zhengqueScale"));
        assertEquals("0/0", none.getString("zhengque"));
        call("updateRecord", "kemu1", 1, 18001);
        // Answering 18001 right a second time adds nothing; the wrong 18002 adds one error.
        call("updateRecord", "kemu1", 1, 18001);
        call("updateRecord", "kemu1", 0, 18002);
        JSONObject record = new JSONObject((String) call("getRecord", "kemu1"));
        assertEquals(1, record.getInt("success"));
        assertEquals(1, record.getInt("error"));
        assertEquals("1/2", record.getString("zhengque"));
        // 1 right of 2 answered gives 1/2, shown with two decimals as 50.00%; 6 questions minus 2
        // answered leaves 4 for weizuo.
        assertEquals("50.00%", record.getString("zhengqueScale"));
        assertEquals(6, record.getInt("count"));
        assertEquals(4, record.getInt("weizuo"));
    }

    @Test
    public void gameAndSpecialTopics() throws Exception {
        assertEquals(6, list("getGameQuestion", "kemu1").length());
        // kemu4's game set is checked only by pattern: six 187xx ids.
        assertTrue(ids(list("getGameQuestion", "kemu4")).matches("(187\\d\\d,){5}187\\d\\d"));
        // Tag 1 of kemu1 holds 18002 and 18005; with first argument 1 the category list gives only
        // 18005.
        assertEquals("18002,18005", ids(list("getQuestionByTag", 0, 10, 1, "kemu1", "0")));
        assertEquals("18005", ids(list("getQuestionByCate", 1, 10, 1, "kemu1", "0")));
        assertEquals(2, call("getIndexByTag", "1", "kemu1", 18005));
        assertEquals(1, call("getIndexByCate", "1", "kemu1", 0));
        // The first kemu4 question of tag "1" is 18702.
        assertEquals(18702, call("getFirstQuestionByTagId", "1", "kemu4"));
        assertEquals(2, call("getSpecialCount", 1, "kemu1"));
        // a bank's own question numbers need not be the row ids
        new DBHelper(MyApplication.getInstance()).getWritableDatabase().execSQL("update question set question_id=_id-18000");
        // The count is the same after the renumbering.
        assertEquals(2, call("getSpecialCount", 1, "kemu1"));
        // Of topic ids 1 and 2, only topic 1 has kemu4 questions, one of them, so a single entry
        // comes back.
        JSONArray topics = list("getZhuanTagCountByKemu", "1,2", "kemu4");
        assertEquals(1, topics.length());
        assertEquals(1, topics.getJSONObject(0).getInt("id"));
        assertEquals(1, topics.getJSONObject(0).getInt("count"));
        // Questions of tag 1 before 18006 come in descending id order.
        assertEquals("18005,18002", ids(list("getNoDelQuestionByTag", 18006, 1, "kemu1")));
        // An unset special-topic mark reads as the string "0"; after setTagByZhuan it reads back
        // the id as a string.
        assertEquals("0", call("getZhuanTagById", "kemu1_zhuanxiang_1"));
        call("setTagByZhuan", "kemu1_zhuanxiang_1", 18005);
        assertEquals("18005", call("getZhuanTagById", "kemu1_zhuanxiang_1"));
    }

    @Test
    public void temporaryDataAndUnknownAction() throws Exception {
        // Action "2" stores a temporary value under a key; the second write replaces the first.
        call("2", "plan", "kemu1");
        call("2", "plan", "kemu4");
        assertEquals("kemu4", call("getTmpData", "plan"));
        // An unknown key reads as an empty string.
        assertEquals("", call("getTmpData", "other"));
        // An unknown action produces a failed callback, false, with Cordova's invalid-action
        // status 7.
        assertTrue(cn.tallezo.jxgj.Pages.call(page, "DBPlugin", "noSuchAction").contains("\"DBPlugin0\",false,7,"));
    }
}
