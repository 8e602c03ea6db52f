package tw.edu.belmelin.view;

/**
 * A row of a tree list: its text, the course it stands for, its level, its own id and its
 * parent's id (-1 at the top), and whether it has children and is expanded.
 */
public class TreeElement {
	private String classRoom;
	private String contentText;
	private String classId;
	private String teacherNo;
	private String className;
	private String seqno;
	private int level;
	private int id;
	private int parendId;
	private boolean hasChildren;
	private boolean expanded;

	public TreeElement(String classRoom, String contentText, String classId, String teacherNo, String className,
			String seqno, int level, int id, int parendId, boolean hasChildren, boolean expanded) {
		this.classRoom = classRoom;
		this.contentText = contentText;
		this.classId = classId;
		this.teacherNo = teacherNo;
		this.className = className;
		this.seqno = seqno;
		this.level = level;
		this.id = id;
		this.parendId = parendId;
		this.hasChildren = hasChildren;
		this.expanded = expanded;
	}

	public String getClassRoom() {
		return classRoom;
	}

	public void setClassRoom(String classRoom) {
		this.classRoom = classRoom;
	}

	public String getContentText() {
		return contentText;
	}

	public String getClassId() {
		return classId;
	}

	public String getTeacherNo() {
		return teacherNo;
	}

	public String getClassName() {
		return className;
	}

	public String getSeqno() {
		return seqno;
	}

	public int getLevel() {
		return level;
	}

	public int getId() {
		return id;
	}

	public int getParendId() {
		return parendId;
	}

	public boolean isHasChildren() {
		return hasChildren;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
