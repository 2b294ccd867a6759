/*
 * Holds the dotted POLY.* name strings for upgrade, heartbeat, license and node status notices,
 * the upgrade ack, policy updates and the posted event, incident, config, syslog, stats and filter
 * messages, together with the loopback address, so callers share one spelling of each name.
 */
package com.obvovio.commons.jms;

public class ServiceConst {

	//系统升级通知
	public static final String POLY_SYSTEM_UPGRADE_NOTIFY = "POLY.SYSTEM.UPGRADE.NOTIFY";	
	//心跳检测请求 
	public static final String POLY_HEARTBEAT_NOTICE = "POLY.HEARTBEAT.NOTICE";
	//获取PS的license信息
	public static final String POLY_LICENSE_NOTICE = "POLY.LICENSE.NOTICE";
	//重启引擎回应
	public static  final String POLY_SYSTEM_UPGRADE_ACK = "POLY.SYSTEM.UPGRADE.ACK";
	//获取JMQ的状态
	public static  final String POLY_NODESTATUS_NOTICE = "POLY.NODESTATUS.NOTICE";	
	//更新客户安全策略
	public static final String POLY_POLICY_UPDATE = "POLY.POLICY.UPDATE";	
	//实时事件（主机事件、文件变化、虚拟内存变化、用户行为事件、网络事件、阻断事件、邮件事件）
	public static final String POLY_EVENT_POST = "POLY.EVENT.POST";	
	//实时事件（审计/阻断事件  告警事件 )
	public static final String POLY_INCIDENT_POST = "POLY.INCIDENT.POST";	
	//采集主机配置更改事件（开启或关闭资产管理发现功能时）
	public static final String POLY_SYSCONFIG_POST = "POLY.SYSCONFIG.POST";	
	//日志采集处理之后的日志
	public static final String POLY_SYSLOG_POST = "POLY.SYSLOG.POST";	
	//PS系统资源状态
	public static final String POLY_PSSTATS_POST = "POLY.PSSTATS.POST";	
	//数据包过滤
	public static final String POLY_BPFFILTER_POST = "POLY.BPFFILTER.POST";	

	/**
	 * LOCAL_IP is the IPv4 loopback address, so anything using it reaches the same machine.
	 */
	public static final String LOCAL_IP="127.0.0.1";
}
