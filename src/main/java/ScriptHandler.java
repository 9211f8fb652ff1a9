// Base for scene scripts; every hook does nothing by default.
class ScriptHandler {
	public void onLoad(ScriptHandler owner,int value){
		
		
	}
	public void onSelect(int traits) {
	}
	
	public boolean onEvent(BattleScene level,RecordTable script){
		return false;
	}
	
	public void onBuild(int staffCount,BattleScene parent,ScriptHandler menu){
	}
	
	/**
	 * onStart and onEvent report false by default, and isFinished never reports completion.
	 */
	public boolean onStart(BattleScene level){
	return false;
}
	
	public void onEnter(int indexVal,BattleScene level){
}
	
	public void onReceive(int[] data){
	}
	
	public void onAssign(Actor[] data,int[] data2){
	}
	
	public void onEnd() {
	}
	
	public boolean isFinished() {
		return false;
	}
}
