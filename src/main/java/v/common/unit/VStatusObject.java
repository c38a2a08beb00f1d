/*
 * Tracks an object's lifecycle as one byte that steps through not-initialised, initialising,
 * initialised, starting, started, destroying and destroyed. Subclasses move it only through the
 * static helpers. Each helper requires one expected state and reports whether this caller made the
 * move. isInit and isDestory compare by order, so they rely on the constants staying ascending.
 */
package v.common.unit;

import v.VObject;

public abstract class VStatusObject implements VObject {

	public static final byte STATUS_NOT_INIT = 0;
	
	public static final byte STATUS_INITING = 1;
	public static final byte STATUS_INITED = 2;
	
	public static final byte STATUS_STARTING = 3;
	public static final byte STATUS_STARTED = 4;
	
	public static final byte STATUS_DESTORYING = 5;
	public static final byte STATUS_DESTORYED = 6;
	
	/**
	 * Starts as STATUS_NOT_INIT unless a constructor passes another value.
	 */
	protected byte status;

	public VStatusObject(){this(STATUS_NOT_INIT);}

	public VStatusObject(byte status) {
		super();
		this.status = status;
	}
	
	public final byte getStatus() {return status;}
	
	/**
	 * True for INITED through DESTORYED (2 to 6), so a destroyed object still counts as inited.
	 */
	@Override
	public final boolean isInit() {return status >= STATUS_INITED;}
	
	public final boolean isRunning() {return status == STATUS_STARTED;}
	
	@Override
	public final boolean isDestory() {return status >= STATUS_DESTORYING;}
	
	/*状态设置接口*/
	
	private static final boolean setStatus(VStatusObject obj, byte oldStatus, byte newStatus){
		// Compare-and-set with a lock-free precheck and a recheck under the object's lock. If two
		// threads call toIniting on status 0, one gets true and the other sees 1 and gets false.
		if(obj.status != oldStatus)return false;
		synchronized (obj){
			if(obj.status != oldStatus)return false;
			else{
				obj.status = newStatus;
				return true;
			}
		}
	}
	
	//NOT_INIT 0
	
	protected static final boolean toIniting(VStatusObject obj){return setStatus(obj, STATUS_NOT_INIT, STATUS_INITING);}
	
	//INITING 1
	
	protected static final boolean toInited(VStatusObject obj){return setStatus(obj, STATUS_INITING, STATUS_INITED);}
	
	//INITED 2
	
	protected static final boolean toStarting(VStatusObject obj){return setStatus(obj, STATUS_INITED, STATUS_STARTING);}
	
	//STARTING 3
	
	protected static final boolean toStarted(VStatusObject obj){return setStatus(obj, STATUS_STARTING, STATUS_STARTED);}
	
	//STARTED 4
	
	protected static final boolean initingToStarted(VStatusObject obj){return setStatus(obj, STATUS_INITING, STATUS_STARTED);}//直接从初始化状态转变为运行状态----直接无转变,一步到位
	
	/**
	 * Succeeds only from STARTED. forceDestorying covers the earlier states.
	 */
	protected static final boolean toDestorying(VStatusObject obj){return setStatus(obj, STATUS_STARTED, STATUS_DESTORYING);}
	
	protected static final boolean forceDestorying(VStatusObject obj){//从[STATUS_INITING, STATUS_INITED, STATUS_STARTING, STATUS_STARTED, STATUS_DESTORYING]状态都可以转变为STATUS_DESTORYING
		// Accepts statuses 1 to 5, rejecting NOT_INIT and DESTORYED. A DESTORYING object returns
		// true again.
		if(obj.status >= STATUS_INITING && obj.status <= STATUS_DESTORYING){
			synchronized (obj){
				if(obj.status >= STATUS_INITING && obj.status <= STATUS_DESTORYING){
					obj.status = STATUS_DESTORYING;
					return true;
				}else{return false;}
			}
		}else{return false;}
	}
	
	//DESTORYING 5
	
	protected static final boolean toDestoryed(VStatusObject obj){return setStatus(obj, STATUS_DESTORYING, STATUS_DESTORYED);}
	
	//DESTORYED 6
	
}
