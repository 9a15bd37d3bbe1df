package Water;

/**
 * Each line is "N#text": the number before '#' picks the speaker and the rest is shown.
 */
class DialogueTable {
	static String[] dialogueSet1 = {"0#什么人？鬼鬼祟祟藏在我师父门口做什么？",
			"5#奉高太尉之命，捉拿朝廷钦犯杨九公。",
			"0#果然是那恶贼的手下，先过了我这关再说吧。"};
	
	static String[] dialogueSet2 = {"0#小贼,有我在你们别想打我师傅主意!"};
	
	static String[] dialogueSet3 = {"0#师父，今天有位少年公子给了我一本七宝莲台，你的病就要好啦。",
			"1#二师兄小心！有埋伏！"};
	
	static String[] dialogueSet4 = {"0#杀不尽的奴才！",
			"1#奇怪，不知师父怎么得罪了那帮权奸，唉，大师兄在就好了。"};
	
	static String[] dialogueSet5 = {"0#师父，你撑着些，咱们尽快离开这个是非之地。",
			"5#哈哈，来不及了，来人，拿下他们！",
			"3#大胆，有俺神箭花荣在此，尔等休要折辱老英雄！",
			"0#这个绣花枕头怎么又跟着师妹来了？"};
	
	static String[] dialogueSet6 = {"2#十年不动刀兵，嘿嘿，原来已有人敢欺近杨九三步之内了。",
			"0#师傅真是宝刀不老，我们找个地方把药煎了，您身子骨就全好啦！",
			"2#不，老夫要先去李陵碑。"};
	
	static String[] dialogueSet7 = {"2#杨家列祖列宗在上，后人不孝，祭奠来迟……",
			"3#杨老英雄，快退，这里有高衙内的伏兵！",
			"0#咦？来的不是大师兄的结义哥哥鲁达？",
			"4#向北退，他们不敢追进大辽地界。"};
	
	static String[] dialogueSet8 = {"0#鲁大哥，幸亏你来的及时啊。",
			"4#我刚刚在东京拜别兄弟林冲，他说你们要到李陵碑祭奠，俺便顺便看看。"};
	
	static String[] dialogueSet9 = {"0#呀，契丹人围过来了。",
			"5#各位身手了得，可否移驾寒舍一叙？",
			"0#啊，师父，他就是送我人参的那位公子……",
			"2#我杨家将满门忠烈，我宁死也不吃契丹人的药！",
			"5#真是大好男儿啊……"};
	
	static String[] dialogueSet10 = {"0#契丹人果然勇猛!"};
	
	static String[] dialogueSet11 = {"0#快看！那些人又回来了！"};
	
	static String[] dialogueSet12 = {"2#没想到我杨家满门忠烈，还是要死在自己人手里。",
			"4#杨老英雄先别担心，我先送你去东京林冲那里，说不定配的到药材。",
			"0#好，小弟先回山东清河老家看看，就去东京找大哥，侍奉师父。",
			"4#后会有期!"};
}
