/*
 * Serves a Cordova web front end with question-bank queries and study-progress writes against one
 * SQLite database reached through DBHelper. execute maps each action name to a private helper,
 * reads that action's arguments by position, and answers through the callback, mostly as JSON
 * built by CommonUtil.toJson. Most queries are limited to one kemu through chapter-id lists that
 * are loaded once, when the plugin is built, from t_exam_regular; kemu1 or null selects the kemu1
 * list and any other value the kemu4 list. Most helpers open their own database handle and release
 * it through closeConn before returning. db2Model turns question rows into Question objects and
 * writes picture blobs to files on the Cordova thread pool.
 */
package cn.tallezo.jxgj.data;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import cn.tallezo.jxgj.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.cordova.CordovaArgs;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * cordova 插件类，用于访问Sqlite
 */
@SuppressLint("DefaultLocale")
public final class DBPlugin extends CordovaPlugin {
	/**
	 * Single helper shared by every query. It has to be declared above kemu1List: field
	 * initialisers run in declaration order, and initChapterByKemu reads this field.
	 */
	private DBHelper dbHelper =new DBHelper(MyApplication.getInstance());
	/**
	 * Filled while the object is built: the kemu1 chapter ids from t_exam_regular, in ascending
	 * chapter_id order.
	 */
	private List<Integer> kemu1List=initChapterByKemu("kemu1");
	/**
	 * Comma-joined form of kemu1List, spliced straight into SQL in (...) lists; for example, ids
	 * 101 and 102 become "101,102".
	 */
	private String strKemu1Chapter;
	/**
	 * Kemu4 chapter ids, filled in the constructor after the field initialisers have run.
	 * getChapterByKemu also returns this list for any kemu other than kemu1.
	 */
	private List<Integer> kemu4List;
	private String strKemu4Chapter;
	
	/**
	 * Builds the two comma strings from the chapter lists. Each list needs at least one id,
	 * because deleteCharAt removes the trailing comma and would throw on an empty buffer.
	 */
	public DBPlugin(){
		StringBuffer sbu=new StringBuffer();
    	for(Integer chapterId:kemu1List){
    		sbu.append(chapterId).append(",");
    	}
    	sbu.deleteCharAt(sbu.length()-1);
    	strKemu1Chapter=sbu.toString();
    	
    	kemu4List=this.initChapterByKemu("kemu4");
    	// Reuses the buffer; setLength(0) drops the kemu1 text so it does not end up in front of
    	// the kemu4 string.
    	sbu.setLength(0);
    	for(Integer chapterId:kemu4List){
    		sbu.append(chapterId).append(",");
    	}
    	sbu.deleteCharAt(sbu.length()-1);
    	strKemu4Chapter=sbu.toString();
	}
	
	/**
	 * Dispatches on the action name. Arguments are read by position, so the JavaScript side must
	 * pass them in exactly the order read in each branch. Every matched branch answers through
	 * callbackContext and returns true; an unknown action falls through to false, which Cordova
	 * treats as an action the plugin does not handle.
	 */
	@Override
	public boolean execute(String action, CordovaArgs args,	CallbackContext callbackContext) throws JSONException {	
		Log.d("DBPlugin", String.format("action %s with arguments %s",action, args.toString()));
		if (action.equals("getQuestionByKemu")) {
			int start = args.getInt(0);
			int max = args.getInt(1);
			int questionId=args.getInt(2);
			String kemu = args.getString(3);
			// Whole-kemu paging: questionId is the lowest _id included, start is an offset past
			// that bound, and max is the page size.
			List<Integer> chapters=this.getChapterByKemu(kemu);
			List<Question> questions = this.getQuestionByChapter(chapters, start, max,questionId);	
			callbackContext.success(CommonUtil.toJson(questions));
			return true;
		} else if (action.equals("getQuestionByChapterId")){
			int start = args.getInt(0);
			int max = args.getInt(1);
			int questionId=args.getInt(2);
			int chapterId = args.getInt(3);
			List<Integer> chapters=new ArrayList<Integer>();
			chapters.add(chapterId);
			List<Question> questions = this.getQuestionByChapter(chapters, start, max,questionId);
			callbackContext.success(CommonUtil.toJson(questions));
			return true;
		} else if(action.equals("getQuestionCountByKemu")){
			// Counts only questions not flagged deleted, across all chapters of the kemu.
			String kemu = args.getString(0);
			List<Integer> list=this.getChapterByKemu(kemu);
			int count = getQuestionCount(list);
			callbackContext.success(count);
			return true;
		} else if(action.equals("getSeqRecordByKemu")){
			// getSeqRecordByKemu, getBookmark and getChapterRecord all read the same tag row,
			// keyed by whatever text is passed in, whether a kemu name or a chapter.
			String kemu = args.getString(0);
			callbackContext.success(this.getBookmark(kemu));
			return true;
		} else if(action.equals("getBookmark")){
			String kemu = args.getString(0);
			callbackContext.success(this.getBookmark(kemu));
			return true;
		} else if(action.equals("getChapterRecord")){
			String chapter = args.getString(0);
			callbackContext.success(this.getBookmark(chapter));
			return true;
		} else if(action.equals("getTagById")){
			// Reads the tag row keyed by chapterid rather than kemu, which is the row
			// setTagBychapter writes.
			int id=args.getInt(0);
			callbackContext.success(this.getTagById(id));
			return true;
		} else if(action.equals("setSeqRecordByKemu")){
			// The three setters below all go through setBookmark, so kemu names and chapter keys
			// share one column and one set of keys.
			String kemu = args.getString(0);
			int questionId = args.getInt(1);
			setBookmark(kemu,questionId);
			callbackContext.success();
			return true;
		} else if(action.equals("setChapterRecord")){
			String chapter = args.getString(0);
			int questionId = args.getInt(1);
			setBookmark(chapter,questionId);	
			callbackContext.success();
			return true;
		} else if(action.equals("setBookmark")){
			String chapter = args.getString(0);
			int questionId = args.getInt(1);
			setBookmark(chapter,questionId);	
			callbackContext.success();
			return true;
		} else if(action.equals("setTagRandom")){
			// Saves the position in the shuffled sequence under the fixed chapterid 'random' for
			// this kemu.
			String kemu = args.getString(0);
			int questionId = args.getInt(1);
			setTagRandom(kemu,questionId);	
			callbackContext.success();
			return true;
		} else if(action.equals("getTagRandom")){
			String kemu = args.getString(0);
			int result=getTagRandom(kemu);
			callbackContext.success(result);
			return true;
		} else if(action.equals("getQuestionById")){
			int questionId = args.getInt(0);
			Question q=getQuestionById(questionId);
			callbackContext.success(CommonUtil.toJson(q));
			return true;
		} else if(action.equals("getChapterCountByKemu")){		
			String kemu = args.getString(0);
			// Builds one Chapter per kemu chapter, holding its title and its count of undeleted
			// questions; the getChapterByKemu branch below does the same.
			List<Integer> list=getChapterByKemu(kemu);
			List<Chapter> cList = new ArrayList<Chapter>();
			for(Integer i:list){
				cList.add(getChapterById(i));
			}			
			callbackContext.success(CommonUtil.toJson(cList));
			return true;
		} else if(action.equals("getChapterByKemu")){		
			String kemu = args.getString(0);
			List<Integer> list=getChapterByKemu(kemu);
			List<Chapter> cList = new ArrayList<Chapter>();
			for(Integer i:list){
				cList.add(getChapterById(i));
			}			
			callbackContext.success(CommonUtil.toJson(cList));
			return true;
		} else if(action.equals("getQuestionCountById")){
			int chapterId = args.getInt(0);
			List<Integer> chapters = new ArrayList<Integer>();
			chapters.add(chapterId);
			int count = getQuestionCount(chapters);
			callbackContext.success(count);
			return true;
		} else if(action.equals("getFirstQuestionById")){
			int chapterId = args.getInt(0);
			// Smallest _id in the chapter, deleted questions included, or 0 for an empty chapter.
			int question_id=getFirstQuestionById(chapterId);
			callbackContext.success(question_id);
			return true;
		} else if(action.equals("setQuestionRandom")){
			// Reassigns random_index on every question_random row of the kemu;
			// getFirstRandomQuestion and getRandomQuestionIndex then follow the new order.
			String kemu = args.getString(0);
			setQuestionRandom(kemu);
			callbackContext.success();
			return true;
		} else if(action.equals("getQuestionRandom")){
			int start = args.getInt(0);
			int max = args.getInt(1);
			String kemu= args.getString(2);
			List<Question> list=getQuestionRandom(start, max, kemu);
			callbackContext.success(CommonUtil.toJson(list));
			return true;
		} else if(action.equals("getFirstRandomQuestion")){
			String kemu = args.getString(0);
			int first=getFirstRandomQuestion(kemu);
			callbackContext.success(first);
			return true;
		} else if(action.equals("getRandomQuestionIndex")){
			int questionId = args.getInt(0);
			String kemu = args.getString(1);
			int index=getRandomQuestionIndex(questionId,kemu);
			callbackContext.success(index);
			return true;
		} else if(action.equals("getQuestionByIndex")){
			// questionIndex is 1-based; getQuestionByIndex turns it into the offset
			// questionIndex-1.
			String kemu = args.getString(0);
			int questionIndex = args.getInt(1);
			Question question=getQuestionByIndex(kemu,questionIndex);
			callbackContext.success(CommonUtil.toJson(question));
			return true;
		} else if(action.equals("delTagRandom")){
			String kemu = args.getString(0);
			delTagRandom(kemu);
			callbackContext.success();
			return true;
		} else if(action.equals("getQuestionMoni")){
			String kemu = args.getString(0);
			// Mock exam size; getQuestionWeizuo below uses the same rule of 100, or 50 for kemu4.
			int max=100;
			if(kemu.equals("kemu4")){
				max=50;
			}
			List<Integer> chapters=getChapterByKemu(kemu);
			List<Question> list=this.getQuestionMoni(chapters, max);
			callbackContext.success(CommonUtil.toJson(list));
			return true;
		} else if(action.equals("getQuestionKuaisu")){
			String kemu = args.getString(0);
			// Ten random questions from the kemu's chapters; deleted ones are not filtered out.
			List<Integer> chapters=getChapterByKemu(kemu);
			List<Question> list=this.getQuestionKuaisu(chapters);
			callbackContext.success(CommonUtil.toJson(list));
			return true;
		} else if(action.equals("getQuestionWeizuo")){
			String kemu = args.getString(0);
			int max=100;
			if(kemu.equals("kemu4")){
				max=50;
			}
			List<Integer> chapters=getChapterByKemu(kemu);
			List<Question> list=this.getQuestionWeizuo(chapters, max);
			callbackContext.success(CommonUtil.toJson(list));
			return true;
		} else if(action.equals("addErr")){
			// Inserts only when the question is not yet in the error set, so repeated calls keep a
			// single row.
			int questionId=args.getInt(0);
			addErrorQuestion(questionId);
			callbackContext.success();
			return true;
		} else if(action.equals("getErrorCount")){
			String kemu=args.getString(0);
			List<Chapter> list=getErrorQuestionCount(kemu);
			callbackContext.success(CommonUtil.toJson(list));
			return true;
		} else if(action.equals("getErrQuestionByChapterId")){
			int start = args.getInt(0);
			int max = args.getInt(1);
			// A chapterId of 0 means every error question of the kemu.
			int chapterId = args.getInt(2);
			String kemu= args.getString(3);
			List<Question> questions = this.getErrQuestionByChapter(chapterId, start, max, kemu);
			callbackContext.success(CommonUtil.toJson(questions));
			return true;
		} else if(action.equals("addFavorite")){
			int questionId=args.getInt(0);
			addFavorite(questionId);
			callbackContext.success();
			return true;
		} else if(action.equals("delFavorite")){
			int questionId=args.getInt(0);
			delFavorite(questionId);	
			callbackContext.success();
			return true;
		} else if(action.equals("getFavoriteCount")){
			String kemu=args.getString(0);
			List<Integer> chapterIds=getChapterByKemu(kemu);
			List<Chapter> chapters=getFavoriteCount(chapterIds);
			callbackContext.success(CommonUtil.toJson(chapters));
			return true;
		} else if(action.equals("getFavoriteByChapterId")){
			int start = args.getInt(0);
			int max = args.getInt(1);
			int chapterId = args.getInt(2);
			String kemu = args.getString(3);
			List<Integer> ids;
			// 0 selects every chapter of the kemu. This matches the id 0 "all favourites" entry
			// that getFavoriteCount returns first.
			if (chapterId == 0) {
				ids=getChapterByKemu(kemu);
			} else {
				ids=new ArrayList<Integer>();
				ids.add(chapterId);
			}
			List<Question> list=this.getFavoriteByChapterId(start, max, ids);
			callbackContext.success(CommonUtil.toJson(list));
			return true;
		} else if(action.equals("delQuestion")){
			int questionId=args.getInt(0);
			// Soft delete: only the isdelete flag changes, and reQuestion below clears it again.
			delQuestionById(questionId);
			callbackContext.success();
			return true;
		} else if(action.equals("reQuestion")){
			int questionId=args.getInt(0);
			reQuestionById(questionId);
			callbackContext.success();
			return true;
		} else if(action.equals("getIndexByNoDel")){
			int  questionId=args.getInt(0);
			String kemu=args.getString(1);
			List<Integer> chapters=getChapterByKemu(kemu);
			// Replies with [index, count]: the 1-based position of questionId among the kemu's
			// undeleted questions, and their total. With undeleted ids 5, 7 and 9 and a questionId
			// of 7, the reply is [2, 3].
			int index=getIndexByDel(chapters, questionId);
			int count=getQuestionCount(chapters);
			JSONArray arr=new JSONArray();
			arr.put(index);
			arr.put(count);	
			callbackContext.success(arr);
			return true;
		} else if(action.equals("getIndexByChapter")){
			int  questionId=args.getInt(0);
			int chapterId=args.getInt(1);
			List<Integer> chapterIds=new ArrayList<Integer>();
			chapterIds.add(chapterId);
			int index=getIndexByDel(chapterIds, questionId);		
			callbackContext.success(index);
			return true;
		} else if(action.equals("getNoDelQuestionById")){
			int  questionId=args.getInt(0);
			// Returns the nearest undeleted question with a smaller _id, or null when there is
			// none.
			Question question=getNoDelQuestionById(questionId);
			callbackContext.success(CommonUtil.toJson(question));
			return true;
		} else if(action.equals("getNoDelQuestionListById")){
			int  questionId=args.getInt(0);
			List<Question> questions=getNoDelQuestionListById(questionId);
			// The helper returns up to ten earlier questions, nearest first; reversing them gives
			// the caller ascending _id order.
			Collections.reverse(questions);
			callbackContext.success(CommonUtil.toJson(questions));
			return true;
		} else if(action.equals("getNoDelQuestionByTag")){
			int  questionId=args.getInt(0);
			int tagId=args.getInt(1);
			String kemu=args.getString(2);
			// Unlike the branch above, this list is not reversed and stays nearest first.
			List<Question> questions=getNoDelQuestionByTag(questionId,tagId,kemu);
			callbackContext.success(CommonUtil.toJson(questions));
			return true;
		} else if(action.equals("getPaichuQuestion")){
			// Pages through the questions that delQuestion has flagged deleted in the kemu.
			int start = args.getInt(0);
			int max = args.getInt(1);
			String kemu = args.getString(2);
			List<Integer> chapterIds=getChapterByKemu(kemu);
			List<Question> list=this.getPaichuQuestion(chapterIds,start,max);
			callbackContext.success(CommonUtil.toJson(list));
			return true;
		} else if(action.equals("getPaichuQuestionCount")){
			String kemu = args.getString(0);
			List<Integer> chapters=getChapterByKemu(kemu);
			int result=this.getPaichuQuestionCount(chapters);
			callbackContext.success(result);
			return true;
		} else if(action.equals("setExam")){
			// questionids, jilu and answers are comma lists read in parallel by index, so they
			// need the same number of entries.
			String questionids=args.getString(0);
			int score =args.getInt(1);
			String yongshi=args.getString(2);
			int zongtishu=args.getInt(3);
			int errorNum =args.getInt(4);
			String kemu=args.getString(5);
			String jilu=args.getString(6);
			String answers=args.getString(7);
			// addExam returns before the rows are written, because the inserts run on the Cordova
			// thread pool.
			addExam(questionids,score, yongshi, zongtishu, errorNum, kemu,jilu,answers);
			callbackContext.success();
			return true;
		} else if(action.equals("getExamView")){
			String kemu=args.getString(0);
			List<Exam> list=getExam(kemu);
			callbackContext.success(CommonUtil.toJson(list));
			return true;
		} else if(action.equals("deleteExam")){
			int examId=args.getInt(0);
			deleteExam(examId);
			callbackContext.success();
			return true;
		} else if(action.equals("getExamDetail")){
			int examId=args.getInt(0);
			List<Question> questions=getExamDetail(examId);
			callbackContext.success(CommonUtil.toJson(questions));
			return true;
		} else if(action.equals("updateRecord")){
			String kemu=args.getString(0);
			int result=args.getInt(1);
			int questionId=args.getInt(2);
			// record_tag remembers which questions have already been counted, so each question
			// changes the kemu's record row at most once.
			if(existsRecord(questionId)){
				callbackContext.success();
			}else{
				// The tag is written before the counters, so a later call for the same question
				// takes the first branch.
				this.addRecordTag(questionId);
				this.updateRecord(kemu, result);
				callbackContext.success();
			}
			return true;
		} else if(action.equals("getRecord")){
			String kemu=args.getString(0);
			Double[] numbers=getRecord(kemu);
			Record record=new Record();
			// numbers holds the unfinished, wrong and right counts in that order, as getRecord
			// fills them.
			double weizuo=numbers[0];
			double error=numbers[1];
			double success=numbers[2];
			int count=(int) (weizuo+error+success);
			record.setCount(count);
			record.setError((int) error);
			record.setSuccess((int) success);
			record.setWeizuo((int) weizuo);
			// Right answers over answered questions; for example, 30 right and 10 wrong give
			// "30/40".
			record.setZhengque((int) success + "/" + (int)(error+success));
			// Each share is taken of the total count. With weizuo 60, error 10 and success 30, the
			// error scale is 10/100, giving "10.00%".
			record.setErrorScale(this.getRecordScale(error, count));
			record.setSuccessScale(this.getRecordScale(success, count));
			record.setWeizuoScale(this.getRecordScale(weizuo, count));
			// Math.max keeps the denominator at least 1. With nothing answered the scale is then
			// "0.00%" instead of zero divided by zero.
			record.setZhengqueScale(
					this.getRecordScale(success, Math.max(success + error, 1)));
			callbackContext.success(CommonUtil.toJson(record));
			return true;
		} else if(action.equals("getGameQuestion")){
			String kemu=args.getString(0);
			List<Question> list=this.getGameQuestion(kemu);
			callbackContext.success(CommonUtil.toJson(list));
			return true;
		} else if(action.equals("getQuestionByCate")
				||action.equals("getQuestionByTag")){
			int start = args.getInt(0);
			int max = args.getInt(1);
			int tagId=args.getInt(2);
			String kemu= args.getString(3);
			String question_id= args.getString(4);
			List<Question> questions =null;
			try {
				// A failure is only logged; questions stays null and is still handed to the
				// callback.
				questions = this.getQuestionByTag(start, max, tagId,kemu,question_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(CommonUtil.toJson(questions));
			return true;
		} else if(action.equals("getIndexByCate")
				||action.equals("getIndexByTag")){
			String tagId= args.getString(0);
			String kemu= args.getString(1);
			Integer questionId= args.getInt(2);
			int result=0;
			try {
				// On failure the index stays 0.
				result = this.getIndexByTag(tagId,kemu,questionId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(result);
			return true;
		} else if(action.equals("getZhuanTagById")){
			String key= args.getString(0);
			// Returns the stored question_id as text, or "0" when the key has no row.
			String question_id= this.getTagByZhuan(key);
			callbackContext.success(question_id);
			return true;
		} else if(action.equals("setTagByZhuan")){
			String key= args.getString(0);
			Integer question_id= args.getInt(1);
			this.setTagByZhuan(key, question_id);
			callbackContext.success();
			return true;
		} else if(action.equals("getFirstQuestionByTagId")){
			String tagId= args.getString(0);
			String kemu= args.getString(1);
			Integer result=this.getFirstQuestionByTagId(tagId,kemu);
			callbackContext.success(result);
			return true;
		} else if(action.equals("getQuestionStatus")){
			String kemu= args.getString(0);
			Integer chapterId= args.getInt(1);
			// chapterId 0 asks for every chapter of the kemu; any other value asks for that
			// chapter alone.
			List<Integer> tList=new ArrayList<Integer>();
			if(chapterId!=0){
				tList.add(chapterId);
			}else{
				tList=this.getChapterByKemu(kemu);
			}
			List<QuestionStatus> questions=null;
			try {
				questions = this.getQuestionStatusByChapter(tList);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(CommonUtil.toJson(questions));
			return true;
		} else if(action.equals("addYizuo")){
			Integer questionId= args.getInt(0);
			List<Integer> ids=new ArrayList<Integer>();
			ids.add(questionId);
			// setYizuo accepts a list; this action always passes exactly one id.
			this.setYizuo(ids);
			callbackContext.success();
			return true;
		} else if(action.equals("2")){
			String key=args.getString(0);
			String value=args.getString(1);
			// Stores a key/value pair in dataTmp. The delete runs first, so the insert replaces
			// any earlier value and only one row per key remains.
			SQLiteDatabase db=this.dbHelper.getWritableDatabase();
			db.execSQL("delete from dataTmp where key = ?",new String[]{key});
			db.execSQL("insert into dataTmp values(null, ?, ?)",new String[]{key,value});
			closeConn(db, null);
			callbackContext.success();
			return true;	
		} else if(action.equals("getTmpData")){
			String key=args.getString(0);
			SQLiteDatabase db=this.dbHelper.getReadableDatabase();
			// An absent key is answered with the empty string.
			String result="";
			Cursor cursor=db.rawQuery("select value from dataTmp where key=?", new String[]{key});
			if(cursor.moveToNext()){
				result=cursor.getString(0);
			}
			closeConn(db, cursor);
			callbackContext.success(result);	
			return true;
		} else if(action.equals("getSpecialCount")){
			Integer tagId=args.getInt(0);
			String kemu=args.getString(1);
			Integer count=this.getSpecialCount(tagId,kemu);
			callbackContext.success(count);
			return true;
		} else if(action.equals("getZhuanCateCountByKemu")
				||action.equals("getZhuanTagCountByKemu")){
			// zhuanIds is a comma list of tag ids. The reply holds one {id, count} map for each
			// tag that has undeleted questions in the kemu.
			String zhuanIds=args.getString(0);
			String kemu=args.getString(1);
			List<Map<String,Integer>> chapterList=this.getZhuanTagCountByKemu(zhuanIds,kemu);
			callbackContext.success(CommonUtil.toJson(chapterList));
			return true;
		}  else {
				return false;
		}
	}

	/**
	 * 获取题目的状态：已做未做或者错题
	 * @param chapters
	 * @return
	 */
	private List<QuestionStatus> getQuestionStatusByChapter(List<Integer> chapters) {
		// Status codes: -1 for a question in the error set, 1 for one listed in yizuo, 0
		// otherwise. Two extra queries run per question, so the cost grows with the size of the
		// chapters.
		List<QuestionStatus> list=new ArrayList<QuestionStatus>();
		StringBuffer sbu=new StringBuffer();
		// The chapter ids become an in(...) list. The list must be non-empty, because deleteCharAt
		// strips the trailing comma.
		sbu.append("select _id from question where chapter_id in(");
		for(Integer chapter:chapters){
			sbu.append(chapter).append(",");
		}
		sbu.deleteCharAt(sbu.length()-1);
		sbu.append(")");
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery(sbu.toString(), new String[]{});
		while(cursor.moveToNext()){
			QuestionStatus questionStatus=new QuestionStatus();
			Integer id=cursor.getInt(0);
			questionStatus.setId(id);
			// The error set takes priority: a question with a quesstionErr row gets -1 even if
			// yizuo also lists it.
			Cursor errCursor=db.rawQuery("select id from quesstionErr where questionId = "+id, new String[]{});
			if(errCursor.moveToFirst()){
				questionStatus.setStatus(-1);
			}else{
				// yizuo is only checked when there is no error row.
				Cursor yizuoCursor=db.rawQuery("select id from yizuo where questionId="+id, new String[]{});
				if(yizuoCursor.moveToFirst()){
					questionStatus.setStatus(1);
				}else{
					questionStatus.setStatus(0);
				}
				closeConn(null,yizuoCursor);
			}
			closeConn(null,errCursor);
			list.add(questionStatus);
		}
		closeConn(db, cursor);
		return list;
	}

	/**
	 * Finds the first t_tag row for tagId within the kemu's chapters and returns that question's
	 * _id. It returns 0 when no row matches or anything throws. That includes a tag row whose
	 * question is missing, because get_id on the null result throws inside the try.
	 */
	private Integer getFirstQuestionByTagId(String tagId, String kemu) {
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		List<Integer> tList= getChapterByKemu(kemu);
		StringBuffer sbu=new StringBuffer();
		for(Integer i:tList){
			sbu.append(i).append(",");
		}
		sbu.deleteCharAt(sbu.length()-1);
		try{
		// the chapter ids are integers, so the list goes into the statement itself
		Cursor cursor=db.rawQuery("select question_id from t_tag where tag_id=? and chapter_id in ("+sbu.toString()+") limit 1", new String[]{tagId});
		if(cursor.moveToNext()){
			String id=cursor.getString(cursor.getColumnIndex("question_id"));
			closeConn(db, cursor);
			// The connection is closed before getQuestionById opens its own.
			return getQuestionById(id).get_id();			
		}
		closeConn(db, cursor);
		}catch(Exception e){
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Inserts or updates the tag row whose kemu column holds key. setBookmark and getBookmark use
	 * the same rows, so keys from both features share one set of names.
	 */
	private void setTagByZhuan(String key, Integer question_id) {		
		SQLiteDatabase db=this.dbHelper.getWritableDatabase();
		Cursor cursor=db.rawQuery("select * from tag where kemu=?", new String[]{key});
		if(cursor.moveToFirst()){
			db.execSQL("update tag set question_id=? where kemu=?", new String[]{question_id+"",key});
		}else{
			db.execSQL("insert into tag(question_id, kemu) values(?,?)", new String[]{question_id+"",key});
		}
		closeConn(db, cursor);
	}

	/**
	 * Reads question_id as text. The default "0" matches what getBookmark returns as an int when
	 * no row exists.
	 */
	private String getTagByZhuan(String key) {
		String result="0";
		String str="select * from tag where kemu=?";
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery(str, new String[]{key});
		if(cursor.moveToFirst()){
			result=cursor.getString(cursor.getColumnIndex("question_id"));
		}
		closeConn(db, cursor);
		return result;
	}

	/**
	 * 1-based position of questionId among the questions carrying tagId in the kemu's chapters,
	 * counting those with _id up to and including it; deleted questions count too. For tagged ids
	 * 4, 8 and 15 and a questionId of 8, it returns 2. A questionId of 0 returns 1 without
	 * querying.
	 */
	private int getIndexByTag(String tagId,String kemu,Integer questionId) {
		int i=1;
		if(questionId==0){
			i=1;
		}else{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String query = String.format("select count(*) c from t_tag tt,question q where tt.question_id=q._id and tt.tag_id=? and q._id<=%d and tt.chapter_id in (%s) order by q._id",questionId,TextUtils.join(",",this.getChapterByKemu(kemu)));
			Cursor cursor=db.rawQuery(query, new String[]{tagId});
			if(cursor.moveToFirst()){
				i=cursor.getInt(cursor.getColumnIndex("c"));
			}
			closeConn(db, cursor);
		}
		
		return i;
	}

	/**
	 * Counts undeleted questions carrying tagId in the kemu's chapters; any kemu other than kemu1
	 * uses the kemu4 list.
	 */
	private Integer getSpecialCount(Integer tagId, String kemu) {
		Integer count=0;
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		String chapter_id;
		if(kemu.equals("kemu1")){
			chapter_id=strKemu1Chapter;
		}else{
			chapter_id=strKemu4Chapter;
		}
		String sql="select count(1) from t_tag tt, question q where tt.question_id=q._id and q.isdelete=0 and tt.tag_id = ? and tt.chapter_id in("+chapter_id+")";
		Cursor cursor=db.rawQuery(sql, new String[]{tagId+""});
		if(cursor.moveToFirst()){
			count=cursor.getInt(0);
		}
		closeConn(db, cursor);
		return count;
	}
	
	/**
	 * The chapters parameter carries the comma list of tag ids; the kemu picks which chapter
	 * string limits the count.
	 */
	private List<Map<String, Integer>> getZhuanTagCountByKemu(String chapters,String kemu) {
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		String strChapters;
		if(kemu.equals("kemu1")){
			strChapters=strKemu1Chapter;
		}else{
			strChapters=strKemu4Chapter;
		}
		// one bound parameter per tag id of the comma separated list
		String[] tagIds=chapters.split(",");
		StringBuffer holders=new StringBuffer();
		for(int i=0;i<tagIds.length;i++){
			// Trimming lets "3, 5" bind as "3" and "5".
			tagIds[i]=tagIds[i].trim();
			holders.append(i==0?"?":",?");
		}
		// group by yields one row for each tag with at least one match, so tags without undeleted
		// questions are absent from the result.
		String sql="select tt.tag_id, count(*) as cnt from t_tag tt, question q where tt.question_id=q._id and q.isdelete=0 and tt.tag_id in ("+holders.toString()+") and tt.chapter_id in("+strChapters+") group by tt.tag_id";
		Cursor cursor=db.rawQuery(sql, tagIds);
		List<Map<String,Integer>> list =new ArrayList<Map<String,Integer>>();
		while(cursor.moveToNext()){
			Map<String, Integer> curChapter=new HashMap<String,Integer>();
			curChapter.put("id", Integer.valueOf(cursor.getString(0)));
			curChapter.put("count",cursor.getInt(1));
			list.add(curChapter);
		}
		closeConn(db, cursor);
		return list;
	}
	
	/**
	 * Pages through undeleted questions carrying tagId in the kemu's chapters, starting from _id
	 * question_id and ordered by _id; start is an offset past that bound and max is the page size.
	 */
	private List<Question> getQuestionByTag(int start, int max,int tagId,String kemu,String question_id){
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();

		String strChapters;
		if(kemu.equals("kemu1")){
			strChapters=strKemu1Chapter;
		}else{
			strChapters=strKemu4Chapter;
		}
		
		StringBuffer sbu=new StringBuffer("select tt.question_id from t_tag tt,question q where q._id=tt.question_id and q._id>=? and q.isdelete=0 and tt.tag_id=? and tt.chapter_id in (");
		sbu.append(strChapters).append(")");
		
		sbu.append(" order by q._id limit ?, ?");
		// Bind order follows the placeholders: lower _id bound, tag, offset, limit.
		Cursor cursor=db.rawQuery(sbu.toString(), new String[]{question_id,tagId+"",start+"",max+""});
		List<Question> list=new ArrayList<Question>();
		while(cursor.moveToNext()){
			String id=cursor.getString(cursor.getColumnIndex("question_id"));
			// Each hit is loaded again by id to build the full Question.
			list.add(getQuestionById(id));			
		}
		closeConn(db, cursor);
		return list;
	}

	/**
	 * Loads one question row by _id, or null when no row matches; the finally block closes the
	 * handle on both paths.
	 */
	private Question getQuestionById(String id) {
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select * from question where _id=?", new String[]{id+""});
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			return db2Model(cursor);
		} finally {
			closeConn(db, cursor);
		}
	}

	/**
	 * Ten random questions from a fixed _id range for each kemu; the lower bound is exclusive and
	 * the upper bound inclusive.
	 */
	private List<Question> getGameQuestion(String kemu) {
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		String[] params;
		if(kemu.equals("kemu1")){
			params=new String[]{"17649","18621"};
		}else{
			params=new String[]{"18622","19546"};
		}
		Cursor cursor=db.rawQuery("select * from question where _id>? and _id <=? order by random() limit 0, 10",params );
		List<Question> list=new ArrayList<Question>();
		while(cursor.moveToNext()){
			list.add(db2Model(cursor));
			
		}
		closeConn(db, cursor);
		return list;
	}

	/**
	 * True when record_tag already holds the question. The finally block closes the cursor and
	 * handle after moveToFirst has been evaluated.
	 */
	private boolean existsRecord(int questionId) {
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select * from record_tag where questionId = ?",new String[]{questionId+""});
		try {
			return cursor.moveToFirst();
		} finally {
			closeConn(db, cursor);
		}
	}
	/**
	 * Marks the question as already counted in the record statistics.
	 */
	private void addRecordTag(int questionId) {
		SQLiteDatabase db=this.dbHelper.getWritableDatabase();
		db.execSQL("insert into record_tag values(null, ?)",new String[]{questionId+""});
		closeConn(db, null);
	}

	/**
	 * Element 0 is the record row's unfinished count (weizuo). When the kemu has no record row,
	 * it counts every question of the kemu, deleted ones included, and elements 1 and 2 stay 0.
	 */
	private Double[] getRecord(String kemu) {
		Double[] record=new Double[3];
		record[0]=new Double(getQuestionCount(getChapterByKemu(kemu),true));
		record[1]=new Double(0);
		record[2]=new Double(0);
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select * from record where kemu = ?", new String[]{kemu});
		if(cursor.moveToFirst()){
			// A record row for the kemu overrides all three defaults.
			record[0]=new Double(cursor.getInt(cursor.getColumnIndex("weizuo")));
			record[1]=new Double(cursor.getInt(cursor.getColumnIndex("error")));
			record[2]=new Double(cursor.getInt(cursor.getColumnIndex("success")));
		}
		closeConn(db, cursor);
		return record;
	}

	/**
	 * Moves one unit from weizuo to success when result is 1, and to error for any other result.
	 * If the kemu has no record row, the update matches nothing and no counts change.
	 */
	private void updateRecord(String kemu, int result) {
		SQLiteDatabase db=this.dbHelper.getWritableDatabase();
		String sql;
		if(result==1){
			sql="update record set weizuo=weizuo-1, success=success+1 where kemu=?";
		}else{
			sql="update record set weizuo=weizuo-1, error=error+1 where kemu=?";
		}
		db.execSQL(sql, new String[]{kemu});
		closeConn(db, null);
	}

	/**
	 * Rebuilds the questions of one exam from examDetail, each with its isok flag and recorded
	 * result, in cursor order.
	 */
	private List<Question> getExamDetail(int examId) {
		List<Question> list=new ArrayList<Question>();
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select isok,questionId,result from examDetail where examId=?", new String[]{examId+""});
		while(cursor.moveToNext()){
			int questionId=cursor.getInt(cursor.getColumnIndex("questionId"));
			int isok=cursor.getInt(cursor.getColumnIndex("isok"));
			String result=cursor.getString(cursor.getColumnIndex("result"));
			Question question=getQuestionById(questionId);
			question.setIsok(isok);
			question.setResult(result);
			list.add(question);
		}
		closeConn(db, cursor);
		return list;
	}

	/**
	 * Removes only the exam row; its examDetail rows are left as they are.
	 */
	private void deleteExam(int examId) {
		SQLiteDatabase db=this.dbHelper.getWritableDatabase();
		db.execSQL("delete from exam where id = ?",new String[]{examId+""});
		closeConn(db, null);
	}

	/**
	 * Lists every exam of the kemu; errorNum is read back as text.
	 */
	public List<Exam> getExam(String kemu) {
		List<Exam> list=new ArrayList<Exam>();
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select * from Exam where kemu = ?", new String[]{kemu});
		while(cursor.moveToNext()){
			int id=cursor.getInt(cursor.getColumnIndex("id"));
			int score =cursor.getInt(cursor.getColumnIndex("score"));
			String time  =cursor.getString(cursor.getColumnIndex("time"));
			String yongshi=cursor.getString(cursor.getColumnIndex("yongshi"));
			int zongtishu=cursor.getInt(cursor.getColumnIndex("zongtishu"));
			String  errorNum=cursor.getString(cursor.getColumnIndex("errorNum"));
			 Exam exam =new Exam(id,score,time, yongshi, zongtishu, errorNum,kemu);
			 list.add(exam);
		}
		closeConn(db, cursor);
		return list;
	}

	@SuppressLint("SimpleDateFormat")
	private void addExam(final String questionIds, final int score, final String yongshi,
			final int zongtishu, final int errorNum, final String kemu, final String jilu,
			final String answers) {
		// The exam insert runs later on the pool thread and takes the id after the newest exam's,
		// so the detail rows are filed under that id.
		final int examId=getExamPrimaryKey()+1;
		// The three comma lists are split on the calling thread; only the database writes go to
		// the pool.
		final String[] ids=questionIds.split(",");
		final String[] isoks=jilu.split(",");
		final String[] ans=answers.split(",");
		cordova.getThreadPool().execute(new Runnable(){
			@Override
			public void run(){
				SQLiteDatabase db=dbHelper.getWritableDatabase();
				String sql="insert into exam values(null,?,?,?,?,?,?)";
				SimpleDateFormat  format =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The timestamp is taken when the pool task runs, not when addExam was called.
				db.execSQL(sql, new String[]{score+"",format.format(new Date()),yongshi,zongtishu+"",errorNum+"",kemu});
				for(int i=0;i<ids.length;i++){
					// ids, isoks and ans are indexed together, so isoks and ans each need at least
					// ids.length entries.
					addExamQuestion(examId,ids[i],isoks[i],ans[i],db);
				}
				// One handle serves the exam insert and every detail insert, and is closed only
				// after them.
				closeConn(db, null);	
			}
		});
	}

	/**
	 * Writes one detail row through the caller's open handle and leaves it open.
	 */
	private void addExamQuestion(int examId,String questionId, String isok, String result,SQLiteDatabase db) {
		db.execSQL("insert into examDetail values(null,?,?,?,?)",new String[]{examId+"",questionId,isok,result});
	}

	/**
	 * Highest exam id, or 0 when there are no exams, so the first exam is filed under 1.
	 */
	private int getExamPrimaryKey() {
		int result=0;
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select id from exam order by id desc limit 1", null);
		if(cursor.moveToFirst()){
			result=cursor.getInt(0);
		}
		closeConn(db, cursor);
		return result;
	}

	/**
	 * Counts questions flagged deleted in the given chapters; the chapter list must be non-empty.
	 */
	private int getPaichuQuestionCount(List<Integer> chapters) {
		int count=0;
		StringBuffer sbu=new StringBuffer();
		sbu.append("select count(*) c from question where isdelete=1 and chapter_id in (");
		for(Integer id:chapters){
			sbu.append(id).append(",");
		}
		sbu.deleteCharAt(sbu.length()-1);
		sbu.append(")");
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery(sbu.toString(), null);
		if(cursor.moveToFirst()){
			count=cursor.getInt(cursor.getColumnIndex("c"));
		}
		closeConn(db, cursor);
		return count;
	}

	/**
	 * Pages through deleted questions of the chapters, with offset start and page size max.
	 */
	private List<Question> getPaichuQuestion(List<Integer> chapterIds,int start, int max) {
		StringBuffer sbu=new StringBuffer();
		sbu.append("select * from question where isdelete = 1 and chapter_id in (");
		for(Integer id:chapterIds){
			sbu.append(id).append(",");
		}
		sbu.deleteCharAt(sbu.length()-1);
		sbu.append(")");
		sbu.append(" limit ?,?");
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery(sbu.toString(), new String[]{start+"",max+""});
		List<Question> list=new ArrayList<Question>();
		while(cursor.moveToNext()){
			list.add(this.db2Model(cursor));
		}
		closeConn(db, cursor);
		return list;
	}

	private Question getNoDelQuestionById(int questionId) {
		Question question=null;
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		// order by -_id sorts descending, so limit 1 picks the largest _id below questionId.
		Cursor cursor=db.rawQuery("select * from question where isdelete=0 and _id<? order by -_id limit 1",new String[]{questionId+""});
		if(cursor.moveToFirst()){
			question=db2Model(cursor);	
		}
		closeConn(db, cursor);
		return question;
	}

	/**
	 * Up to ten undeleted questions just before questionId, nearest first. Any error is logged,
	 * and the list gathered so far is returned.
	 */
	private List<Question> getNoDelQuestionListById(int questionId) {
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		List<Question> questionsList=new ArrayList<Question>();
		try{
		Cursor cursor=db.rawQuery("select * from question where isdelete=0 and _id<? order by -_id limit 10",new String[]{questionId+""});
		while (cursor.moveToNext()) {
				questionsList.add(db2Model(cursor));
		}
		closeConn(db, cursor);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return questionsList;
	}

	/**
	 * Up to ten undeleted questions carrying tagId in the kemu's chapters, with _id below
	 * questionId, nearest first. Errors are logged and the partial list is returned.
	 */
	private List<Question> getNoDelQuestionByTag(int questionId, int tagId,
			String kemu) {
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		
		String strChapters;
		if(kemu.equals("kemu1")){
			strChapters=strKemu1Chapter;
		}else{
			strChapters=strKemu4Chapter;
		}
		
		StringBuffer sbu=new StringBuffer("select q.* from t_tag tt,question q where q._id=tt.question_id and q._id<? and q.isdelete=0 and tt.tag_id=? and tt.chapter_id in (");
		sbu.append(strChapters).append(")");
		
		sbu.append(" order by q._id desc limit 10");
		List<Question> questionsList=new ArrayList<Question>();		
		try{
			Cursor cursor=db.rawQuery(sbu.toString(),new String[]{questionId+"",tagId+""});
			while (cursor.moveToNext()) {
					questionsList.add(db2Model(cursor));
			}
			closeConn(db, cursor);
			}catch (Exception e) {
				e.printStackTrace();
			}
			return questionsList;
	}

	/**
	 * Counts undeleted questions of the chapters with _id up to questionId; this is its 1-based
	 * position when the question itself is undeleted. A questionId of 0 returns 1 without
	 * querying.
	 */
	private int getIndexByDel(List<Integer> chapterIds, int questionId) {
		int i=1;
		if(questionId==0){
			i=1;
		}else{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String query = String.format("select count(*) c from question where isdelete=0 and _id<=%d and chapter_id in (%s)",questionId,TextUtils.join(",",chapterIds));
			Cursor cursor=db.rawQuery(query, null);
			if(cursor.moveToFirst()){
				i=cursor.getInt(cursor.getColumnIndex("c"));
			}
			closeConn(db, cursor);
		}
		
		return i;
	}

	/**
	 * Clears the soft-delete flag, so the question appears again in queries that filter on
	 * isdelete=0.
	 */
	private void reQuestionById(Integer questionId) {
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		db.execSQL("update question set isdelete=0 where _id="+questionId);
		closeConn(db, null);
	}

	/**
	 * Sets the soft-delete flag; the row stays, and getPaichuQuestion lists it.
	 */
	private void delQuestionById(Integer questionId) {
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		db.execSQL("update question set isdelete=1 where _id="+questionId);
		closeConn(db, null);
	}

	/**
	 * Pages through favourited, undeleted questions of the given chapters; the id list must be
	 * non-empty for the in(...) list.
	 */
	private List<Question> getFavoriteByChapterId(int start, int max,
			List<Integer> ids) {
		List<Question> list=new ArrayList<Question>();
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		StringBuffer sbu=new StringBuffer("select * from question where isfavorite=1 and isDelete=0 and chapter_id in(");
		for(Integer id:ids){
			sbu.append(id+",");
		}
		sbu.deleteCharAt(sbu.length()-1);
		sbu.append(") limit ?, ?");
		Cursor cursor=db.rawQuery(sbu.toString(), new String[]{start+"",max+""});
		while(cursor.moveToNext()){
			list.add(this.db2Model(cursor));
		}
		this.closeConn(db, cursor);
		return list;
	}

	/**
	 * Returns an id 0 entry holding the total across all chapters, then one Chapter per id.
	 * getChapterById fills in the undeleted question count, and that count is then replaced by the
	 * favourite count.
	 */
	private List<Chapter> getFavoriteCount(List<Integer> chapterIds) {
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		List<Chapter> chapters=new ArrayList<Chapter>();
		Chapter allChapter=new Chapter();
		allChapter.setId(0);
		allChapter.setTitle("所有收藏的题目");
		int count=0;
		StringBuffer sbu=new StringBuffer("select count(*) from question where isfavorite=1 and isDelete=0 and chapter_id in(");
		
		for(Integer id:chapterIds){
			sbu.append(id+",");
		}
		sbu.deleteCharAt(sbu.length()-1);
		sbu.append(")");
		Cursor cursor=db.rawQuery(sbu.toString(), null);
		if(cursor.moveToFirst()){
			count=cursor.getInt(0);
		}
		allChapter.setCount(count);
		chapters.add(allChapter);
		for(Integer chapterId:chapterIds){
			Chapter chapter=this.getChapterById(chapterId);
			count = getFavoriteChapterCount(chapterId);
			chapter.setCount(count);
			chapters.add(chapter);
		}
		// The cursor for the total stays open across the loop and is closed here.
		closeConn(db, cursor);
		return chapters;
	}

	/**
	 * Number of favourited, undeleted questions in one chapter.
	 */
	private int getFavoriteChapterCount(Integer chapterId) {
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select count(*) from question where isfavorite=1 and chapter_id=? and isDelete=0", new String[]{chapterId+""});
		int count=0;
		if(cursor.moveToFirst()){
			count=cursor.getInt(0);
		}
		closeConn(db, cursor);
		return count;
	}

	/**
	 * Clears isfavorite on the question row; an unknown id changes no rows.
	 */
	private void delFavorite(int questionId) {
		SQLiteDatabase db=this.dbHelper.getWritableDatabase();
		db.execSQL("update question set isfavorite=0 where _id=?",new String[]{questionId+""});
		closeConn(db, null);
		
	}

	/**
	 * Sets isfavorite on the question row; an unknown id changes no rows.
	 */
	private void addFavorite(int questionId) {
		SQLiteDatabase db=this.dbHelper.getWritableDatabase();
		db.execSQL("update question set isfavorite=1 where _id=?",new String[]{questionId+""});
		closeConn(db, null);
	}


	/**
	 * Random sample of up to max questions from the chapters whose ids are not in yizuo; deleted
	 * ones are not filtered out.
	 */
	private List<Question> getQuestionWeizuo(List<Integer> chapters, int max) {
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		StringBuffer sbu=new StringBuffer();
		sbu.append("select * from question where chapter_id in (");
		for(Integer id:chapters){
			sbu.append(id).append(",");
		}
		sbu.deleteCharAt(sbu.length()-1);
		sbu.append(")");
		sbu.append(" and (_id) not in (select questionId from yizuo)");
		sbu.append(" order by random() limit "+max);
		Cursor cursor=db.rawQuery(sbu.toString(), null);
		List<Question> list=new ArrayList<Question>();
		List<Integer> yizuo=new ArrayList<Integer>();
		while(cursor.moveToNext()){
			Question question=this.db2Model(cursor);
			yizuo.add(question.get_id());
			list.add(question);
		}
		closeConn(db, cursor);
		return list;
	}
	
	/**
	 * Empties yizuo, so every question counts as not done again.
	 */
	private void deleteYizuo() {
		SQLiteDatabase db=this.dbHelper.getWritableDatabase();
		db.execSQL("delete from yizuo");
		closeConn(db, null);
	}

	/**
	 * Same random draw as getQuestionMoni, with a fixed limit of ten.
	 */
	private List<Question> getQuestionKuaisu(List<Integer> chapters) {
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		StringBuffer sbu=new StringBuffer();
		sbu.append("select * from question where chapter_id in (");
		for(Integer id:chapters){
			sbu.append(id).append(",");
		}
		sbu.deleteCharAt(sbu.length()-1);
		sbu.append(")");
		sbu.append(" order by random() limit 10");
		Cursor cursor=db.rawQuery(sbu.toString(), null);
		List<Question> list=new ArrayList<Question>();
		List<Integer> yizuo=new ArrayList<Integer>();
		while(cursor.moveToNext()){
			Question question=this.db2Model(cursor);
			yizuo.add(question.get_id());
			list.add(question);
		}
		closeConn(db, cursor);
		return list;
	}
	
	/**
	 * Pages through the kemu's undeleted error questions, optionally limited to one chapter.
	 * Parameters are collected in placeholder order: kemu, then the chapter when chapterId is not
	 * 0, then offset and size. With chapterId 0, start 0 and max 20, the array is [kemu, "0",
	 * "20"].
	 */
	private List<Question> getErrQuestionByChapter(Integer chapterId,
			int start, int max,String kemu) {
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		StringBuffer sbu=new StringBuffer();
		List<String> params=new ArrayList<String>();
		sbu.append("select qe.questionId from quesstionErr qe, question q where qe.kemu=? and qe.questionId=q._id and q.isDelete=0");
		params.add(kemu);
		if(chapterId!=0){
			sbu.append(" and q.chapter_id=?");
			params.add(chapterId+"");
		}
		sbu.append(" limit ?,?");
		
		params.add(start+"");
		params.add(max+"");
		// Copies the list into the String[] that rawQuery takes.
		String[] param=new String[params.size()];
		for(int i=0;i<param.length;i++){
			param[i]=params.get(i);
		}
		List<Question> list=new ArrayList<Question>();
		Cursor cursor=db.rawQuery(sbu.toString(), param);
		while(cursor.moveToNext()){
			int questionId=cursor.getInt(0);
			list.add(this.getQuestionById(questionId));
		}
		closeConn(db, cursor);
		return list;
	}

	/**
	 * Returns an id 0 entry holding the total of the kemu's undeleted error questions, followed by
	 * one entry per kemu chapter from getChapterErrCount.
	 */
	private List<Chapter> getErrorQuestionCount(String kemu) {
		List<Integer> list=this.getChapterByKemu(kemu);
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		List<Chapter> chapters=new ArrayList<Chapter>();
		Cursor cursor=db.rawQuery("select count(e.id) from quesstionErr e, question q where e.kemu=? and q._id=e.questionId and q.isDelete=0",new String[]{kemu});
		if(cursor.moveToFirst()){
			int result=cursor.getInt(0);
			Chapter chapter=new Chapter();
			chapter.setId(0);
			chapter.setTitle("所有做错的题");
			chapter.setCount(result);
			chapters.add(chapter);
		}
		for(Integer id:list){
			chapters.add(this.getChapterErrCount(kemu,id));
		}
		closeConn(db, cursor);
		return chapters;
	}

	/**
	 * Starts from getChapterById, then replaces its question count with the number of undeleted
	 * error questions in the chapter.
	 */
	private Chapter getChapterErrCount(String kemu, int chapterId) {
		Chapter chapter=this.getChapterById(chapterId);
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select count(*) from quesstionErr qe, question q where qe.questionId=q._id and q.chapter_id=? and q.isDelete=0", new String[]{chapterId+""});
		if(cursor.moveToFirst()){
			int c=cursor.getInt(0);
			chapter.setCount(c);
		}
		closeConn(db,cursor);
		return chapter;
	}

	/**
	 * 添加到错题集
	 * @param questionId
	 */
	private void addErrorQuestion(int questionId) {
		// Checks first, so each question is entered only once.
		if(!isErrorQuestion(questionId)){
			SQLiteDatabase db=this.dbHelper.getWritableDatabase();
			db.execSQL("insert into quesstionErr values(null, ?)",new String[]{questionId+""});
			closeConn(db, null);	
		}

	}
	
	/**
	 * True only when exactly one error row exists for the question.
	 */
	private boolean isErrorQuestion(int questionId) {
		int result=0;
		SQLiteDatabase db=this.dbHelper.getWritableDatabase();
		Cursor cursor=db.rawQuery("select count(*) from quesstionErr where questionId=?",new String[]{questionId+""});
		if(cursor.moveToFirst()){
			result=cursor.getInt(0);
		}
		closeConn(db, cursor);
		return result==1;
	}
	

	/**
	 * Removes the saved position of the kemu's shuffled sequence; getTagRandom then answers 0.
	 */
	private void delTagRandom(String kemu) {
		SQLiteDatabase db=this.dbHelper.getWritableDatabase();
		db.execSQL("delete from tag where chapterid='random' and kemu=?", new String[]{kemu});
		closeConn(db, null);
	}
	/**
	 * Takes the question at offset questionIndex-1 of getQuestionRandom's ordering, which is drawn
	 * again on every call. An index past the end yields an empty list, and get then throws
	 * IndexOutOfBoundsException.
	 */
	private Question getQuestionByIndex(String kemu, int questionIndex) {
		List<Question> questions=getQuestionRandom(questionIndex-1,1,kemu);
		return questions.get(questions.size()-1);
	}

	/**
	 * 0 when no 'random' row exists for the kemu.
	 */
	private int getTagRandom(String kemu) {
		int result=0;
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select question_id from tag where chapterid='random' and kemu=?", new String[]{kemu});
		if(cursor.moveToFirst()){
			result=cursor.getInt(0);					
		}
		closeConn(db, cursor);
		return result;
	}

	/**
	 * Inserts or updates the 'random' row for the kemu; ids above 10000 are saved as 1.
	 */
	private void setTagRandom(String kemu, int questionId) {
		if(questionId>10000){
			questionId=1;
		}
		SQLiteDatabase db=this.dbHelper.getWritableDatabase();
		Cursor cursor=db.rawQuery("select * from tag where chapterid='random' and kemu=?", new String[]{kemu});
		if(cursor.moveToFirst()){
			db.execSQL("update tag set question_id=? where kemu=? and chapterid='random'", new String[]{questionId+"",kemu});
		}else{
			db.execSQL("insert into tag(chapterid,kemu,question_id) values(?,?,?)", new String[]{"random",kemu,questionId+""});		
		}
		closeConn(db, cursor);
	}

	/**
	 * Gives the 1-based position of the question in random_index order: starts at 1 and adds one
	 * for each question before it. A questionId of 0 gives 1.
	 */
	private int getRandomQuestionIndex(int questionId, String kemu) {
		int result=1;
		if(questionId==0){
			result=1;
		}else{
			SQLiteDatabase db=this.dbHelper.getReadableDatabase();
			// Walks the kemu's undeleted shuffled questions in random_index order until it reaches
			// questionId. For an order of 12, 40, 7 and a questionId of 7, it returns 3; if the id
			// never appears, the result is one more than the number of rows.
			Cursor cursor=db.rawQuery("select questionId from question_random qr,question q where kemu=? and qr.questionId=q._id and q.isdelete=0 order by random_index", new String[]{kemu});
			while(cursor.moveToNext()){
				if(cursor.getInt(0)!=questionId){
					result++;
				}else{
					break;
				}
			}
			closeConn(db, cursor);
		}
		
		return result;
	}

	/**
	 * Question at the lowest random_index for the kemu, deleted or not, or 0 when the kemu has no
	 * rows.
	 */
	private int getFirstRandomQuestion(String kemu) {
		int result=0;
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select questionId from question_random where kemu=? order by random_index limit 1", new String[]{kemu});
		if(cursor.moveToFirst()){
			result=cursor.getInt(0);
		}
		closeConn(db, cursor);
		return result;
	}

	private int getFirstQuestionById(int chapterId) {
		int i=0;
		SQLiteDatabase db=this.dbHelper.getWritableDatabase();
		Cursor cursor=db.rawQuery("select * from question where chapter_id=? order by _id", new String[]{chapterId+""});
		if(cursor.moveToFirst()){
			i=cursor.getInt(cursor.getColumnIndex("_id"));					
		}
		closeConn(db, cursor);
		return i;
	}

	/**
	 * Inserts or updates the tag row keyed by chapterid; getTagById reads it back.
	 */
	private void setTagBychapter(String chapter, int questionId) {
		SQLiteDatabase db=this.dbHelper.getWritableDatabase();
		Cursor cursor=db.rawQuery("select * from tag where chapterid=?", new String[]{chapter});
		if(cursor.moveToFirst()){
			db.execSQL("update tag set question_id=? where chapterid=?", new String[]{questionId+"",chapter});
		}else{
			db.execSQL("insert into tag(chapterid,question_id) values(?,?)", new String[]{chapter,questionId+""});		
		}
		closeConn(db, cursor);
	}

	/**
	 * Inserts or updates the tag row whose kemu column equals the given key, so each key keeps one
	 * saved question id.
	 */
	private void setBookmark(String kemu, int questionId) {
		SQLiteDatabase db=this.dbHelper.getWritableDatabase();
		Cursor cursor=db.rawQuery("select * from tag where kemu=?", new String[]{kemu});
		if(cursor.moveToFirst()){
			db.execSQL("update tag set question_id=? where kemu=?", new String[]{questionId+"",kemu});
		}else{
			db.execSQL("insert into tag(kemu,question_id) values(?,?)", new String[]{kemu,questionId+""});		
		}
		closeConn(db, cursor);
	}
	
	/**
	 * Saved question id for the key, or 0 when none is stored.
	 */
	public int getBookmark(String key) {
		int result=0;
		String str="select * from tag where kemu=?";
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery(str, new String[]{key});
		if(cursor.moveToFirst()){
			result=cursor.getInt(cursor.getColumnIndex("question_id"));
		}
		closeConn(db, cursor);
		return result;
	}

	/**
	 * Saved question id for the chapter key, or 0 when none is stored.
	 */
	public int getTagById(int chapterId) {
		int result=0;
		String str="select * from tag where chapterid=?";
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery(str, new String[]{chapterId+""});
		if(cursor.moveToFirst()){
			result=cursor.getInt(cursor.getColumnIndex("question_id"));
		}
		closeConn(db, cursor);
		return result;
	}

	/**
	 * Counts questions of the chapters, optionally including deleted ones. For chapters 3 and 4
	 * with includeDeleted false, the query reads "... where isdelete=0 and chapter_id in (3,4)".
	 */
	private int getQuestionCount(List<Integer> chapters,boolean includeDeleted) {
		int count=0;
		String query=String.format("select count(*) c from question where %s chapter_id in (%s)", includeDeleted?"":"isdelete=0 and ",TextUtils.join(",",chapters));
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery(query, null);
		if(cursor.moveToFirst()){
			count=cursor.getInt(cursor.getColumnIndex("c"));
		}
		closeConn(db, cursor);
		return count;
	}

	/**
	 * The default count leaves out deleted questions.
	 */
	private int getQuestionCount(List<Integer> chapters) {
		return getQuestionCount(chapters,false);
	}

	/**
	 * Pages through questions of the chapters with offset start and page size max; deleted ones
	 * are included.
	 */
	private List<Question> getQuestionByChapter(List<Integer> chapters,int start, int max) {
		StringBuffer sbu=new StringBuffer();
		sbu.append("select * from question where chapter_id in (");
		for(Integer id:chapters){
			sbu.append(id).append(",");
		}
		sbu.deleteCharAt(sbu.length()-1);
		sbu.append(")");
		sbu.append(" limit ?,?");
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery(sbu.toString(), new String[]{start+"",max+""});
		List<Question> list=new ArrayList<Question>();
		while(cursor.moveToNext()){
			list.add(this.db2Model(cursor));
		}
		closeConn(db, cursor);
		return list;
	}

	/**
	 * 随机取题
	 * @param start
	 * @param max
	 * @param kemu
	 * @return
	 */
	private List<Question> getQuestionRandom(int start, int max, String kemu) {
		// Each kemu is a fixed _id range split at 18621. The rows are shuffled again on every call
		// before the offset and limit apply, so equal arguments can return different questions.
		List<Question> questions=new ArrayList<Question>();
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		String sql="select * from question where ";
		if(kemu.equals("kemu1")){
			sql+="_id <= 18621";
		}else{
			sql+="_id > 18621";
		}
		sql+=" order by RANDOM() limit "+start+", "+max;
		Cursor cursor=db.rawQuery(sql, null);
		while(cursor.moveToNext()){
			questions.add(this.db2Model(cursor));
		}
		closeConn(db, cursor);
		return questions;
		
	}

	/**
	 * Like the three-argument form, but skips deleted questions and starts at _id questionId.
	 */
	private List<Question> getQuestionByChapter(List<Integer> chapters,int start, int max,int questionId) {
		StringBuffer sbu=new StringBuffer();
		sbu.append("select * from question where question._id >= ? and isdelete=0 and chapter_id in (");
		for(Integer id:chapters){
			sbu.append(id).append(",");
		}
		sbu.deleteCharAt(sbu.length()-1);
		sbu.append(")");
		sbu.append(" limit ?,?");
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery(sbu.toString(), new String[]{questionId+"",start+"",max+""});
		List<Question> list=new ArrayList<Question>();
		while(cursor.moveToNext()){
			list.add(this.db2Model(cursor));
		}
		closeConn(db, cursor);
		return list;
	}

	/**
	 * 根据科目得到chapterId
	 * @param kemu
	 * @return
	 */
	private List<Integer> getChapterByKemu(String kemu){
		// Returns the shared field list itself, so callers must not modify it. null and kemu1
		// select the kemu1 list; every other value selects kemu4.
		List<Integer> chapters;
		if (kemu == null || kemu.equals("kemu1")) {
			chapters = this.kemu1List;
		} else {
			chapters = this.kemu4List;
		}
		return chapters;
	}
	
	/**
	 * 根据科目初始化chapterId
	 * @param kemu
	 * @return
	 */
	private List<Integer> initChapterByKemu(String kemu){
		// Reads the course's chapter ids from t_exam_regular in ascending order; an unknown course
		// gives an empty list.
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select chapter_id from t_exam_regular where course=? order by chapter_id", new String[]{kemu});
		List<Integer> list=new ArrayList<Integer>();
		while(cursor.moveToNext()){
			int chapter_id=cursor.getInt(cursor.getColumnIndex("chapter_id"));
			list.add(chapter_id);
		}
		closeConn(db, cursor);
		return list;
	}
	/**
	 * Maps the current cursor row to a Question without moving the cursor. The media blob is not
	 * kept on the Question, which receives null for it. When media_type is 2, the blob is written
	 * to a file on the Cordova thread pool instead, so the file can appear after the Question has
	 * been returned.
	 */
	private Question db2Model(Cursor cursor){
		// _id and media_content are final so the Runnable below can capture them.
		final int _id = cursor.getInt(cursor.getColumnIndex("_id"));
		int question_id = cursor.getInt(cursor.getColumnIndex("question_id"));
		int media_type = cursor.getInt(cursor.getColumnIndex("media_type"));
		int chapter_id = cursor.getInt(cursor.getColumnIndex("chapter_id"));
		String label = cursor.getString(cursor.getColumnIndex("label"));
		String ques = cursor.getString(cursor.getColumnIndex("question"));
		final byte[] media_content = cursor.getBlob(cursor.getColumnIndex("media_content"));
		int media_width = cursor.getInt(cursor.getColumnIndex("media_width"));
		int media_height = cursor.getInt(cursor.getColumnIndex("media_height"));
		int answer = cursor.getInt(cursor.getColumnIndex("answer"));
		String option_a = cursor.getString(cursor.getColumnIndex("option_a"));
		String option_b = cursor.getString(cursor.getColumnIndex("option_b"));
		String option_c = cursor.getString(cursor.getColumnIndex("option_c"));
		String option_d = cursor.getString(cursor.getColumnIndex("option_d"));
		String explain = cursor.getString(cursor.getColumnIndex("explain"));
		int difficulty = cursor.getInt(cursor.getColumnIndex("difficulty"));
		int option_type = cursor.getInt(cursor.getColumnIndex("option_type"));
		
		int isfavorite = cursor.getInt(cursor.getColumnIndex("isfavorite"));
		int isdelete = cursor.getInt(cursor.getColumnIndex("isdelete"));
		
		if(media_type==2){
			cordova.getThreadPool().execute(new Runnable(){
				@Override
				public void run(){
					try {
						setImage2Native(_id, media_content);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
		}
		Question result = new Question(_id, question_id, media_type,
				chapter_id, label, ques, null, media_width, media_height,
				answer, option_a, option_b, option_c, option_d, explain,
				difficulty, option_type);
		result.setIsfavorite(isfavorite);
		result.setIsdelete(isdelete);
		return result;
	}
	
	/**
	 * Writes the bytes to a file named after the question id under the app's images directory. It
	 * creates the directory and file when they are absent and overwrites any earlier contents.
	 */
	private void setImage2Native(int id,byte[] buf) throws Exception
	{
		String path = "/data/data/cn.tallezo.jxgj/images/"+id;
		File basePath = new File("/data/data/cn.tallezo.jxgj/images");
		if(!basePath.exists())
		{
			basePath.mkdirs();
		}
		File file = new File(path);
		if(!file.exists())
		{
			file.createNewFile();
		}
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(buf, 0, buf.length);
		fos.close();
	}
	
	/**
	 * Same lookup as the String overload, taking an int id.
	 */
	private Question getQuestionById(int questionId) {
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select * from question where _id=?", new String[]{questionId+""});
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			return db2Model(cursor);
		} finally {
			closeConn(db, cursor);
		}
	}

	/**
	 * Takes the title from t_chapter, leaving it unset when no row exists, and the count of
	 * undeleted questions in the chapter from getQuestionCount.
	 */
	private Chapter getChapterById(int id) {
		Chapter chapter = new Chapter();
		chapter.setId(id);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from t_chapter where _id=?",
				new String[] { "" + id });
		if (cursor.moveToFirst()) {
			chapter.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		}
		List<Integer> list=new ArrayList<Integer>();
		list.add(id);
		chapter.setCount(this.getQuestionCount(list));
		closeConn(db,cursor);
		return chapter;
	}
	
	/**
	 * 随机排
	 * @param kemu
	 */
	private void setQuestionRandom(String kemu){
		SQLiteDatabase db=this.dbHelper.getWritableDatabase();
		Cursor cursor=db.rawQuery("select * from question_random where kemu=?",new String[]{kemu});
		List<Integer> idList=new ArrayList<Integer>();	
		while(cursor.moveToNext()){
			idList.add(cursor.getInt(cursor.getColumnIndex("questionId")));
		}
		int count=idList.size();
		// Seeded from the clock, so each call gives a new arrangement.
		Random random=new Random(System.currentTimeMillis());
		for(int i=0;i<count;i++){
			// Each index is drawn independently from 0 to count-1, so indexes can repeat; the
			// query sets no order among rows that share an index.
			int randomNum=random.nextInt(count);
			db.execSQL("update question_random set random_index = ? where questionId = ?",new String[]{randomNum+"",String.valueOf(idList.get(i))});
		}
		closeConn(db, cursor);
	}
	
	/**
	 * Random sample of up to max questions from the chapters, deleted ones included, for a mock
	 * exam.
	 */
	private List<Question> getQuestionMoni(List<Integer> chapters,int max) {
		SQLiteDatabase db=this.dbHelper.getReadableDatabase();
		StringBuffer sbu=new StringBuffer();
		sbu.append("select * from question where chapter_id in (");
		for(Integer id:chapters){
			sbu.append(id).append(",");
		}
		sbu.deleteCharAt(sbu.length()-1);
		sbu.append(")");
		sbu.append(" order by random() limit "+max);
		Cursor cursor=db.rawQuery(sbu.toString(), null);
		List<Question> list=new ArrayList<Question>();
		while(cursor.moveToNext()){
			Question question=this.db2Model(cursor);
			list.add(question);
		}
		closeConn(db, cursor);
		return list;
	}
	
	/**
	 * Builds one multi-row insert; for example, ids 7 and 9 give "insert into yizuo
	 * values(null,7),(null,9)". The id list must be non-empty.
	 */
	private void setYizuo(List<Integer> ids){
		SQLiteDatabase db=this.dbHelper.getWritableDatabase();
		StringBuffer sbu=new StringBuffer();
		sbu.append("insert into yizuo values");
		for(Integer questionId:ids){
			sbu.append("(null,"+questionId+"),");
		}
		sbu.deleteCharAt(sbu.length()-1);
		db.execSQL(sbu.toString());
		closeConn(db, null);
	}
	
	/**
	 * Closes the handle and then the cursor, tolerating null and skipping either one if it is
	 * already closed.
	 */
	private void closeConn(SQLiteDatabase db,Cursor cursor){
		if (db != null && db.isOpen())
			db.close();
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}
	
	/**
	 * Percentage of num1 over num2 with two decimals; 3 of 8 gives "37.50%".
	 */
	@SuppressLint("DefaultLocale")
	private String getRecordScale(double num1, double num2) {
		double d = num1 / num2 * 100;
		String result = String.format("%.2f", d);
		return result + "%";
	}
}
