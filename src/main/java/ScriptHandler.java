// Base for scene scripts; every hook does nothing by default.
class ScriptHandler {
	public void onLoad(ScriptHandler partner,int levelId){
		
		
	}
	public void onSelect(int levelId) {
	}
	
	/**
	 * onEvent, onStart and isFinished return false here. ShapeTurnScript's onStart returns true
	 * after loading its data.
	 */
	public boolean onEvent(BattleScene scene,RecordTable config){
		return false;
	}
	
	public void onBuild(int levelId,BattleScene scene,ScriptHandler partner){
	}
	
	public boolean onStart(BattleScene scene){
	return false;
}
	
	public void onEnter(int levelId,BattleScene scene){
}
	
	/**
	 * ShapeTurnScript calls onReceive from onLoad and onAssign from onBuild on the partner handler
	 * it is given.
	 */
	public void onReceive(int[] codes){
	}
	
	public void onAssign(Actor[] sprites,int[] values){
	}
	
	public void onEnd() {
	}
	
	public boolean isFinished() {
		return false;
	}
}
