-- schema of the cluster-outside part (H2 in MODE=Oracle); CREATE ... IF NOT EXISTS
-- outside services: invoicing flag (WebServiceServlet), suspension time (SmsMonitorListener.suspendReader)
ALTER TABLE cir_fin ADD COLUMN IF NOT EXISTS kp_sign NUMBER;
ALTER TABLE reader ADD COLUMN IF NOT EXISTS duetime DATE;
